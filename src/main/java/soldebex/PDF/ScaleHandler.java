/*
 * Forwards pinch-zoom callbacks to PDFViewCtrl, locking scrolling from the first scale step until
 * the gesture ends so that GestureHandler drops plain scrolls meanwhile.
 */
package soldebex.PDF;

import android.view.ScaleGestureDetector;

/**
 * Passes the scale gestures on to the view control.
 */
final class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener{
	private PDFViewCtrl ctrl;

	ScaleHandler(PDFViewCtrl ctrlref) {
		ctrl = ctrlref;
	}

	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		// disable scrolling during zooming
		ctrl.scrollLocked = true;
		return ctrl.onScale(detector);
	}

	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		// Set before delegating so ctrl.onScaleBegin sees scaling and a pending, uncompleted pan.
		ctrl.scaling = true;
		ctrl.panPending = true;
		ctrl.panCompleted = false;
		return ctrl.onScaleBegin(detector);
	}

	@Override
	public final void onScaleEnd(ScaleGestureDetector detector){
		ctrl.scrollLocked = false;
		ctrl.onScaleEnd(detector);
	}
}
