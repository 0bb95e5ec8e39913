/*
 * Queues an immediate WebFix check on the single worker thread whenever the control document
 * changes.
 */
package app.dalnevia.tv;

import android.content.Context;

import org.json.JSONObject;

public final class WebFixListener implements Control.ChangeListener {
  private final Context target;

  public WebFixListener(Context target) {
    this.target = target;
  }

  @Override
  public void changed(JSONObject control, boolean booted) {
    // Passing true skips the ten-minute hold-off after a failed fetch of the same set.
    WebFix.later(new WebFixTask(target, true), 0);
  }
}
