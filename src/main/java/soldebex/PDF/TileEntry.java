package soldebex.PDF;

import android.graphics.Bitmap;

/**
 * One rendered tile: its top-left corner in canvas coordinates, the render pass it came from and
 * its pixels.
 */
final class TileEntry {
	int x;
	int y;
	long time;
	Bitmap bitmap;
}
