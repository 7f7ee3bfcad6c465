package soldebex.PDF;

import android.os.Message;

/**
 * Used to purge memory and update the view.
 */
 final class MemoryPurgeHandler extends RedrawHandler {
	private PDFViewCtrl ctrl;

	MemoryPurgeHandler(PDFViewCtrl ctrlref) {
		super(ctrlref);
		ctrl = ctrlref;
    }

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Purge and update need a non-zero native pointer; with zero, only the base class redraw
		// runs.
		if (ctrl.nativePtr != 0) {
			ctrl.purgeMemory();
			ctrl.update();
		}
	}
}
