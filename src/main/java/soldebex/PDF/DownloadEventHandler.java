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
				|| ctrl.isCorrectDoc(docRef)) {
			if (eventType == 0){
				// The count is clamped to downloadTotal, e.g. a sixth begin event with a total of
				// 5 still reports 5.
				ctrl.downloadedCount++;
				if (ctrl.downloadedCount > ctrl.downloadTotal)
					ctrl.downloadedCount = ctrl.downloadTotal;
				ctrl.beginPartDownload(docRef, pageNum, dlId);
			} else if (eventType == 1){
				ctrl.finishPartDownload(docRef, pageNum, dlId);
			}else if (eventType == 2){
	            // do nothing
	        }
	        else if (eventType == 3){
	            ctrl.cancelPartDownload(docRef);
	        }
	        else if (eventType == 4){
	            ctrl.failPartDownload(docRef);
	        }
	        else if (eventType == 5){
	            // do nothing
	        }
	        else if (eventType == 6){
	            ctrl.completeDownload(docRef);
	            try {
	                // A reload failure is only printed; the update below is still scheduled.
	                ctrl.reloadDocument();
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
		        if(ctrl.downloadListener != null)
		            ctrl.downloadListener.onDownloadEvent(eventType, pageNum, ctrl.downloadedCount, ctrl.downloadTotal, val);
		        if(ctrl.documentDownloadListener != null)
		            ctrl.documentDownloadListener.onDocumentDownloadEvent(eventType, pageNum, ctrl.downloadedCount, ctrl.downloadTotal, val);
		        
		    }

		    // At most one delayed update is queued, so a burst of events leads to a single update
		    // about 200 ms later.
		    if(!ctrl.updateHandler.hasMessages(0))
		        ctrl.updateHandler.sendEmptyMessageDelayed(0, 200); // wait approx 200ms
	    }
	}
}
