/*
 * Receives the view control's touch, scale, drawing, layout, lifecycle and download events, one
 * method per event.
 */
package soldebex.PDF;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * Interface that a tool handler class implements in order to receive the
 * events of the view control.
 * 
 */
public interface ToolManager {
	boolean onSingleTapConfirmed(MotionEvent e);

	boolean onMove(MotionEvent e1, MotionEvent e2, float xDistance,
			float yDistance);

	boolean onDoubleTap(MotionEvent e);

	void onDoubleTapEnd(MotionEvent e);

	/**
	 * The scale callbacks receive only the centre point, not the detector that ScaleHandler passes
	 * to the control.
	 */
	boolean onScaleBegin(float xCenter, float yCenter);

	boolean onScale(float xCenter, float yCenter);

	boolean onScaleEnd(float xCenter, float yCenter);

	boolean onShowPress(MotionEvent e);

	boolean onSingleTapUp(MotionEvent e);

	boolean onDown(MotionEvent e);

	boolean onUp(MotionEvent e, int priority);

	boolean onFlingStop();

	void onPageTurning(int current_page, int target_page);
	
	void onDraw(Canvas canvas, Matrix tfm);

	void onLayout(boolean changed, int l, int t, int r, int b);

	void onConfigurationChanged(Configuration newConfig);

	void onClose();

	void onSetDoc();
	
	void onControlReady();
	
	void onPostSingleTapConfirmed();

	boolean onLongPress(MotionEvent e);
	
	void onScrollChanged(int l, int t, int oldl, int oldt);
	
	void onCustomEvent(Object event);

    /**
     * DownloadEventHandler passes openState, the clamped count of page events, as downloadedBytes
     * and pageCount as totalBytes, so from that caller both are page counts, not bytes.
     */
    void onDocumentDownloadEvent(int type, int pageNumber,
           int downloadedBytes, int totalBytes, String message);


}
