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
		if (ctrl.documentLoadListener != null && ctrl.docLoaded) {
			// Cleared before the listener is called, so each pending load is reported at most
			// once.
			ctrl.docLoaded = false;
			ctrl.documentLoadListener.onDocumentLoaded();
		}
	}
}
