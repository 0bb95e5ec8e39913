package app.dalnevia.tv;

import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

/**
 * Meters network transfers for playback: records when the first request started and when
 * the first byte arrived, counts the bytes loaded, and folds the bytes into the per-second
 * download line of the {@link FilmLine}.
 *
 * <p>Only network transfers are counted.
 */
public final class TransferTimer implements TransferListener {
	public final NativePlaybackActivity activity;

	public TransferTimer(NativePlaybackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTransferInitializing(DataSource source, DataSpec d, boolean isNetwork) {
		// Zero means no network request seen yet, so only the first one is recorded.
		if (isNetwork && activity.firstRequestAt == 0L) {
			activity.firstRequestAt = SystemClock.elapsedRealtime();
		}
	}

	@Override
	public void onTransferStart(DataSource source, DataSpec d, boolean isNetwork) {
	}

	@Override
	public void onBytesTransferred(DataSource source, DataSpec d, boolean isNetwork, int n) {
		if (!isNetwork) return;
		// Only the first network byte sets this; later calls leave it.
		if (activity.firstByteAt == 0L) activity.firstByteAt = SystemClock.elapsedRealtime();
		activity.loadedBytes.addAndGet(n);
		FilmLine line = activity.filmLine;
		long now = System.nanoTime();
		synchronized (line) {
			long lastAt = line.lastAt;
			// Counting continues only while chunks arrive within 60 ms of each other; a negative
			// lastAt also forces a restart.
			if (lastAt >= 0L && now - lastAt <= 60000000L) {
				line.lastAt = now;
				long windowAt = line.windowAt;
				// After a restart windowAt lies a second ahead, and bytes before then are dropped.
				if (now >= windowAt) {
					line.windowBytes += n;
					// Once a full second has gone by, store the window's rate and start a new one.
					if (now - windowAt >= 1000000000L) {
						if (line.seconds.size() < 3600) {
							// The rate is in Mbit/s: 125,000 bytes over 1,000,000,000 ns gives
							// 125000 * 8000 / 1e9 = 1.0. At most 3600 seconds are stored; later
							// ones are dropped.
							line.seconds.add(Double.valueOf(line.windowBytes * 8000.0 / (now - line.windowAt)));
						}
						line.windowAt = now;
						line.windowBytes = 0L;
					}
				}
			} else {
				// After a gap of more than 60 ms, restart and skip the first second.
				line.lastAt = now;
				line.windowAt = now + 1000000000L;
				line.windowBytes = 0L;
			}
		}
	}

	@Override
	public void onTransferEnd(DataSource source, DataSpec d, boolean isNetwork) {
	}
}
