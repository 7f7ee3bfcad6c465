/*
 * Forwards each gesture from a GestureDetector to the matching PDFViewCtrl method, setting control
 * flags first so the control can tell what is in progress: a double tap, a fling or a scroll.
 */
package soldebex.PDF;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Handle the gestures detected by the gesture detector by passing them on to the view control.
 */
final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    private PDFViewCtrl ctrl;
    GestureHandler( PDFViewCtrl ctrlref){ ctrl = ctrlref; }
    @Override
    public final boolean onDoubleTap(MotionEvent e){
        // Set before delegating so that ctrl.onDoubleTap already sees the pending double tap.
        ctrl.doubleTapPending = true;
        return ctrl.onDoubleTap(e);
    }
    @Override
    public final boolean onDoubleTapEvent(MotionEvent e){ return ctrl.onDoubleTapEvent(e); }
    @Override
    public final boolean onDown(MotionEvent e){ return ctrl.onDown(e); }
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
        // A fling clears any pending tool release set by onScroll and marks the fling active.
        ctrl.pendingToolUp = false;
        ctrl.flingActive = true;
        return ctrl.onFling( e1,  e2,  velocityX,  velocityY); 
    }
    @Override
    public final void onLongPress(MotionEvent e) { ctrl.onLongPress(e); }
    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
        // scroll events are ignored while scrolling is locked, unless in a continuous mode
        if (!ctrl.scrollLocked || ctrl.isContinuousPagePresentationMode(ctrl.pagePresentationMode)){
            ctrl.pendingToolUp = true;
            return ctrl.onScroll(e1, e2, distanceX, distanceY); 
        }
        else{
            // Returning true consumes the scroll so nothing else acts on it while locked;
            // ScaleHandler sets the lock during a pinch.
            return true;
        }               
    }
    @Override
    public final void onShowPress(MotionEvent e) { ctrl.onShowPress(e); }
    @Override
    public final boolean onSingleTapConfirmed (MotionEvent e){
        if (!ctrl.singleTapSuppressed){
            return ctrl.onSingleTapConfirmed(e);
        } else {
            // The suppression is one-shot: one confirmed tap is dropped and the flag reset, so the
            // next tap is delivered.
            ctrl.singleTapSuppressed = false;
            return false;
        }
    }          
    @Override
    public final boolean onSingleTapUp(MotionEvent e){ return ctrl.onSingleTapUp(e); }              
}
