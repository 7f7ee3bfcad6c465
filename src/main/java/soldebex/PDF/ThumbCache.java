package soldebex.PDF;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Thumbnails by page number. onDraw fills the placeholder of a page without tiles with its
 * thumbnail.
 */
final class ThumbCache {
	private final HashMap<Integer, ThumbCacheEntry> thumbs = new HashMap<Integer, ThumbCacheEntry>();

	synchronized void clear() {
		thumbs.clear();
	}

	/**
	 * Returns null when the page has no thumbnail.
	 */
	synchronized ThumbCacheEntry get(int page) {
		return thumbs.get(page);
	}

	/**
	 * Stores the ARGB pixels of a width x height thumbnail, replacing the page's previous one.
	 */
	synchronized void addThumb(int page, int width, int height, int[] colors) {
		ThumbCacheEntry entry = new ThumbCacheEntry();
		entry.bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		thumbs.put(page, entry);
	}

	synchronized void removeThumb(int page) {
		thumbs.remove(page);
	}
}
