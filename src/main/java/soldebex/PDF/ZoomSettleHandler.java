package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

/**
 * Message 0 comes 1000 ms after the last zoom change of a pinch. While the pinch scales, scrolling
 * renders nothing, so rendering at the new zoom is requested here.
 */
final class ZoomSettleHandler extends Handler {
	private PDFViewCtrl ctrl;

	ZoomSettleHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final void handleMessage(Message msg) {
		ctrl.requestRendering();
	}
}
