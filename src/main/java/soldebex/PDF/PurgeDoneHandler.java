package soldebex.PDF;

import android.os.Handler;

/**
 * Cleared with the other handlers in cancelPendingMessages; nothing sends it messages.
 */
final class PurgeDoneHandler extends Handler {
	PurgeDoneHandler(PDFViewCtrl ctrlref) {
		super();
	}
}
