package soldebex.PDF;

/**
 * Runs while a text search is under way and posts its progress to textSearchProgressHandler about
 * every 100 ms. It ends once findingText is cleared. The flag is read without the control's
 * monitor, because cancelFindText holds that monitor while it waits for this thread to end.
 */
final class FindTextRunnable implements Runnable {
	private PDFViewCtrl ctrl;

	FindTextRunnable(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final void run() {
		while (ctrl.findingText) {
			if (!ctrl.textSearchProgressHandler.hasMessages(0))
				ctrl.textSearchProgressHandler.sendEmptyMessage(0);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
