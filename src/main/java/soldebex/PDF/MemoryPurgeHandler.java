package soldebex.PDF;

import android.os.Message;

/**
 * Used to purge memory and update the view.
 */
 final class MemoryPurgeHandler extends RedrawHandler implements OutOfMemoryCallback {
	private PDFViewCtrl ctrl;

	MemoryPurgeHandler(PDFViewCtrl ctrlref) {
		super(ctrlref);
		ctrl = ctrlref;
    }

	/**
	 * Called from any thread when a bitmap could not be allocated: one purge is queued for the
	 * UI thread.
	 */
	@Override
	public final void onOutOfMemory() {
		scheduleRedraw();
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
