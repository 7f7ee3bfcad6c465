package soldebex.PDF;

import android.os.Handler;

/**
 * Cleared with the other handlers in cancelPendingMessages; nothing sends it messages.
 */
final class ThumbLoadedHandler extends Handler {
	ThumbLoadedHandler(PDFViewCtrl ctrlref) {
		super();
	}
}
