package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

/**
 * Delivers the long press. onTouchEvent queues message 1 for 500 ms after ACTION_DOWN and removes
 * it when the finger is lifted or a gesture takes the touch first.
 */
final class LongPressHandler extends Handler {
	private PDFViewCtrl ctrl;

	LongPressHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 1 && ctrl.lastDownEvent != null) {
			ctrl.longPressHandled = true;
			ctrl.onLongPress(ctrl.lastDownEvent);
		}
	}
}
