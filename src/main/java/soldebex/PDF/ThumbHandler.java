package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Keeps the thumbnails the renderer delivers and redraws the view, so that page placeholders can
 * show them.
 */
final class ThumbHandler extends Handler {
	private PDFViewCtrl ctrl;

	ThumbHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final void handleMessage(Message msg) {
		// msg.obj holds [Integer pageNum, int[] data, Integer width, Integer height] in the order
		// ThumbAsyncHandlerProc adds them. setupThumbnails sends an empty message, which only
		// redraws.
		if (msg.obj != null) {
			Vector resultVec = (Vector) msg.obj;
			int pageNum = (Integer) resultVec.elementAt(0);
			int[] data = (int[]) resultVec.elementAt(1);
			int width = (Integer) resultVec.elementAt(2);
			int height = (Integer) resultVec.elementAt(3);
			// The same lock as CreateTileProc, which also writes the thumb cache.
			ctrl.tileLock.lock();
			try {
				ctrl.thumbCache.addThumb(pageNum, width, height, data);
			} finally {
				ctrl.tileLock.unlock();
			}
		}
		ctrl.invalidate();
	}
}
