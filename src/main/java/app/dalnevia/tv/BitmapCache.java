/*
 * LRU cache whose entry size depends on kind: kind 0 charges each Meta.Cached its stored size, and
 * any other kind charges a Bitmap its byte count.
 */
package app.dalnevia.tv;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {
	private final int kind;

	public BitmapCache(int maxSize, int kind) {
		super(maxSize);
		this.kind = kind;
	}

	@Override
	public final int sizeOf(Object api, Object payload) {
		switch (kind) {
		case 0:
			Meta.Cached cached = (Meta.Cached) payload;
			return cached.size;
		default:
			Bitmap icon = (Bitmap) payload;
			return icon.getByteCount();
		}
	}
}
