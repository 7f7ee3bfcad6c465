package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

import soldebex.Common.PDFNetException;

/**
 * Used to notify user of the download event.
 */
 final class DownloadEventHandler extends Handler {
	private PDFViewCtrl ctrl;

	DownloadEventHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final void handleMessage(Message msg) {
		// msg.obj holds [Integer type, Long docRef, Integer page, Integer dlId, String val], in
		// the order PartDownloadedProcCallback adds them.
		Vector resultVec = (Vector) msg.obj;
		Integer eventType = (Integer) resultVec.elementAt(0);
		long docRef = (Long) resultVec.elementAt(1);
		Integer pageNum = (Integer) resultVec.elementAt(2);
		Integer dlId = (Integer) resultVec.elementAt(3);
		String val = (String) resultVec.elementAt(4);

		// DOWNLOAD_FAILED is handled for any document. Every other type is dropped unless docRef
		// is the current document.
		if ((eventType == PDFViewCtrl.DOWNLOAD_FAILED)
				|| ctrl.isDownloadForCurrentDoc(docRef)) {
			if (eventType == PDFViewCtrl.DOWNLOAD_PAGE){
				// The count is clamped to pageCount, e.g. a sixth begin event with a total of
				// 5 still reports 5.
				ctrl.openState++;
				if (ctrl.openState > ctrl.pageCount)
					ctrl.openState = ctrl.pageCount;
				ctrl.downloaderUpdatePage(docRef, pageNum, dlId);
			} else if (eventType == PDFViewCtrl.DOWNLOAD_THUMB){
				ctrl.downloaderUpdateThumb(docRef, pageNum, dlId);
			}else if (eventType == PDFViewCtrl.DOWNLOAD_NAMED_DESTS){
	            // do nothing
	        }
	        else if (eventType == PDFViewCtrl.DOWNLOAD_OUTLINE){
	            ctrl.downloaderUpdateOutline(docRef);
	        }
	        else if (eventType == PDFViewCtrl.DOWNLOAD_FINISHED){
	            ctrl.downloaderFinishedDownload(docRef);
	        }
	        else if (eventType == PDFViewCtrl.DOWNLOAD_FAILED){
	            // do nothing
	        }
	        else if (eventType == 6){
	            ctrl.downloaderOpened(docRef);
	            try {
	                // A reload failure is only printed; the update below is still scheduled.
	                ctrl.completeOpenURL();
	            } catch (PDFNetException e) {
	                e.printStackTrace();
	            }
	        }
		    // invoke the listeners
		    if(eventType == PDFViewCtrl.DOWNLOAD_PAGE ||
		       eventType == PDFViewCtrl.DOWNLOAD_FINISHED ||
		       eventType == PDFViewCtrl.DOWNLOAD_THUMB ||
		       eventType == PDFViewCtrl.DOWNLOAD_OUTLINE ||
		       eventType == PDFViewCtrl.DOWNLOAD_NAMED_DESTS ||
		       eventType == PDFViewCtrl.DOWNLOAD_FAILED){
		        if(ctrl.documentDownloadListener != null)
		            ctrl.documentDownloadListener.onDownloadEvent(eventType, pageNum, ctrl.openState, ctrl.pageCount, val);
		        if(ctrl.toolManager != null)
		            ctrl.toolManager.onDocumentDownloadEvent(eventType, pageNum, ctrl.openState, ctrl.pageCount, val);
		        
		    }

		    // At most one delayed update is queued, so a burst of events leads to a single update
		    // about 200 ms later.
		    if(!ctrl.tileUpdateHandler.hasMessages(0))
		        ctrl.tileUpdateHandler.sendEmptyMessageDelayed(0, 200); // wait approx 200ms
	    }
	}
}
