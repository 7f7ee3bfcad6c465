package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

/**
 * Used to notify user of the document load completion.
 */
final class DocumentLoadedHandler extends Handler {
	private PDFViewCtrl ctrl;

	DocumentLoadedHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (ctrl.documentLoadedListener != null && ctrl.documentLoadedPending) {
			// Cleared before the listener is called, so each pending load is reported at most
			// once.
			ctrl.documentLoadedPending = false;
			ctrl.documentLoadedListener.onDocumentLoaded();
		}
	}
}
