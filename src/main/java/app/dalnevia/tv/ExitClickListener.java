package app.dalnevia.tv;

import android.view.View;

/** Click listener for the playback exit buttons. Kind 0 just finishes the
 *  activity; any other kind notes the quit first.
 */
public final class ExitClickListener implements View.OnClickListener
{
	/** 0 finishes; anything else notes the quit, then finishes. */
	public final int kind;
	public final NativePlaybackActivity activity;

	public ExitClickListener(NativePlaybackActivity activity, int kind)
	{
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		switch (kind)
		{
			case 0:
				activity.finish();
				break;
			default:
				// The quit is noted before finish() is called, while the activity is still
				// running.
				activity.noteQuit();
				activity.finish();
				break;
		}
	}
}
