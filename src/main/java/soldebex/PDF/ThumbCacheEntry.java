package soldebex.PDF;

import android.graphics.Bitmap;

/**
 * The thumbnail of one page.
 */
final class ThumbCacheEntry {
	Bitmap bitmap;
}
