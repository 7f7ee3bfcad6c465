package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

/**
 * Asks the renderer for the tiles the view still misses and reports page changes. Message 0
 * comes after each live draw, after a page turn in gotoPage and at the start and end of a page
 * swipe. Once pageChangeState is PAGE_CHANGE_END, a current page other than the last one reported
 * goes to the page change listener; during a swipe (PAGE_CHANGE_BEGIN) nothing is reported, since
 * the swipe may still snap back.
 */
final class TileUpdateHandler extends Handler {
	private PDFViewCtrl ctrl;

	TileUpdateHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (ctrl.doc == null) {
			return;
		}
		ctrl.requestRendering();
		if (ctrl.pageChangeState == PDFViewCtrl.PAGE_CHANGE_END) {
			int page = ctrl.getCurrentPage();
			// currentPageSnapshot is the page last reported, or the first page shown after setDoc.
			if (page != ctrl.currentPageSnapshot) {
				ctrl.previousPage = ctrl.currentPageSnapshot;
				ctrl.currentPageSnapshot = page;
				if (ctrl.pageChangeListener != null) {
					ctrl.pageChangeListener.onPageChange(ctrl.previousPage, page,
							PDFViewCtrl.PAGE_CHANGE_END);
				}
			}
		}
	}
}
