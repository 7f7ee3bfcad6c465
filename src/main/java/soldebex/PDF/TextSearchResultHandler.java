package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Used for selecting the found text, communicating with the user, and
 * updating the screen.
 */
final class TextSearchResultHandler extends Handler {

	private PDFViewCtrl ctrl;

	TextSearchResultHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	final public void handleMessage(Message msg) {
		// msg.obj holds [Boolean found, Selection] in the order FindTextProcCallback adds them.
		Vector resultVec = (Vector) msg.obj;
		boolean found = (Boolean) resultVec.elementAt(0);
		Selection selection = (Selection) resultVec.elementAt(1);

		synchronized (ctrl) {
			ctrl.findingText = false;
		}

		// wait for the search thread to finish
		if (ctrl.findTextThread != null) {
			// Spins until the search thread has exited; this handler's thread is blocked
			// meanwhile.
			while (ctrl.findTextThread.isAlive())
				;
		}

		// remove messages in search queue
		ctrl.textSearchProgressHandler.removeMessages(0);
		// check findTextResult
		if (found) {
			// select what we found
			ctrl.selectWithSelection(selection);
			if (!ctrl.isContinuousPagePresentationMode(ctrl.pagePresentationMode)) {
				// in non-continuous modes, update the tile cache
				ctrl.tileLock.lock();
				// tileLock is held while the tile cache is refreshed. This is done only in
				// non-continuous modes.
				ctrl.syncTileCacheLayout();
				ctrl.tileLock.unlock();
			}

			// scroll to that point
			ctrl.scrollTo(ctrl.getNativeScrollX(), ctrl.getNativeScrollY());

			ctrl.invalidate();

			if (ctrl.textSearchListener != null) {
				ctrl.textSearchListener
						.onTextSearchEnd(PDFViewCtrl.TEXT_SEARCH_FOUND);
			}
		} else {
			boolean cancelled = false;
			boolean error = false;
			synchronized (ctrl) {
				// Both pending flags are read and cleared together under the control's lock. If
				// both are set, the cancelled result wins over the error.
				if (ctrl.findCancelled) {
					cancelled = true;
					ctrl.findCancelled = false;
				}
				if (ctrl.findTextFailed) {
					error = true;
					ctrl.findTextFailed = false;
				}
			}
			// Result codes: 1 found, -1 when findCancelled was set, 2 when findTextFailed was set,
			// otherwise 0.
			if (ctrl.textSearchListener != null) {
				if (cancelled)
					ctrl.textSearchListener
							.onTextSearchEnd(PDFViewCtrl.TEXT_SEARCH_CANCELED);
				else if (error)
					ctrl.textSearchListener
							.onTextSearchEnd(PDFViewCtrl.TEXT_SEARCH_INVALID_INPUT);
				else {
					ctrl.textSearchListener
							.onTextSearchEnd(PDFViewCtrl.TEXT_SEARCH_NOT_FOUND);
				}
			}
		}
	}
}
