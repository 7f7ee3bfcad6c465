package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the object given to postCustomEvent to the tool manager on the UI thread.
 */
final class CustomEventHandler extends Handler {
	private PDFViewCtrl ctrl;

	CustomEventHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (ctrl.toolManager != null) {
			ctrl.toolManager.onCustomEvent(ctrl.customEvent);
		}
	}
}
