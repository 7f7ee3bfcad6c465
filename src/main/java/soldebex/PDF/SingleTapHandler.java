package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

/**
 * Tells the tool manager, 200 ms after a confirmed single tap, that the tap is over.
 */
final class SingleTapHandler extends Handler {
	private PDFViewCtrl ctrl;

	SingleTapHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (ctrl.toolManager != null) {
			ctrl.toolManager.onPostSingleTapConfirmed();
		}
	}
}
