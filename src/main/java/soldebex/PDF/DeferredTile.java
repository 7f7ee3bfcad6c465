package soldebex.PDF;

import android.graphics.Bitmap;

/**
 * A tile that onDraw queues until the page placeholders are drawn: the part of the bitmap to draw
 * and where it goes on the canvas.
 */
final class DeferredTile {
	Bitmap bitmap;
	int srcLeft;
	int srcTop;
	int srcRight;
	int srcBottom;
	int dstLeft;
	int dstTop;
	int dstRight;
	int dstBottom;
}
