/*
 * Carries one WebFix.look call onto the worker thread.
 */
package app.dalnevia.tv;

import android.content.Context;

public final class WebFixTask implements Runnable {
  private final Context target;
  private final boolean instant;

  public WebFixTask(Context target, boolean instant) {
    this.target = target;
    this.instant = instant;
  }

  @Override
  public void run() {
    // Instant becomes look's interactive flag, skipping the ten-minute wait after a failed fetch.
    WebFix.look(target, instant);
  }
}
