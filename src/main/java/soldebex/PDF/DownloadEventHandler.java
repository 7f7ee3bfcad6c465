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

		// Type 5 is handled for any document. Every other type is dropped unless docRef is the
		// current document.
		if ((eventType == 5)
				|| ctrl.isDownloadForCurrentDoc(docRef)) {
			if (eventType == 0){
				// The count is clamped to pageCount, e.g. a sixth begin event with a total of
				// 5 still reports 5.
				ctrl.openState++;
				if (ctrl.openState > ctrl.pageCount)
					ctrl.openState = ctrl.pageCount;
				ctrl.downloaderUpdatePage(docRef, pageNum, dlId);
			} else if (eventType == 1){
				ctrl.downloaderUpdateThumb(docRef, pageNum, dlId);
			}else if (eventType == 2){
	            // do nothing
	        }
	        else if (eventType == 3){
	            ctrl.downloaderUpdateOutline(docRef);
	        }
	        else if (eventType == 4){
	            ctrl.downloaderFinishedDownload(docRef);
	        }
	        else if (eventType == 5){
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
		    if(eventType == 0 ||
		       eventType == 4 ||
		       eventType == 1 ||
		       eventType == 3 ||
		       eventType == 2 ||
		       eventType == 5){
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
