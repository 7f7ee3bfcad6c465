/*
 * Turns a horizontal drag at the edge of the scrolled content into a page change. It slides the
 * view's children sideways, then animates them onto the chosen page. startGesture must run first
 * on touch-down: it records the touch point, scroll position, page numbers and speeds, and arms
 * the gesture. onDrag decides once whether a page swipe begins and measures the neighbouring pages
 * through getPageBounds; on later moves it shifts the children and plans a fling direction and
 * distance. onFling may reverse that plan and posts to SwipeHandler, which calls advanceFling
 * until resetScroll either undoes the offset or jumps to targetPage.
 */
package soldebex.PDF;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

final class PageSwipeController {
    PDFViewCtrl viewCtrl;
    /**
     * Page the swipe ends on if it commits; it starts as currentPage and onDrag keeps it within
     * 1..pageCount.
     */
    int targetPage;
    /**
     * +1, -1 or 0; with 0, advanceFling ends at once through resetScroll(true).
     */
    int flingDirection;
    /**
     * Pixels the fling must cover, measured from flingStartOffset.
     */
    int flingDistance;
    long flingStartTime;
    /**
     * Pixels per second; advanceFling multiplies it by elapsed milliseconds / 1000.
     */
    float flingSpeed;
    /**
     * Neighbour that a reversed fling lands on when onDrag planned a snap-back; 0 means there is
     * none, and onFling then does not reverse.
     */
    private int fallbackPage;
    /**
     * Width minus flingDistance: the distance a reversed fling covers instead.
     */
    private int remainingWidth;
    float flingStartOffset;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Horizontal scroll at touch-down; onDrag measures offsetX against it.
     */
    private float scrollOrigin;
    /**
     * Gap kept between the current content and each neighbour in onDrag's layout geometry.
     */
    float minDragDistance;
    private float flingVelocityThreshold;
    int currentPage;
    private int pageCount;
    private int visiblePage;
    /**
     * offsetX as an int, applied to every child as translationX.
     */
    int scrollTranslation;
    private int verticalOffset;
    /**
     * Current horizontal drag offset in pixels; it is positive when the content moves right.
     */
    float offsetX;
    SwipeHandler flingHandler;
    /**
     * Each child's translationX saved when a swipe starts, indexed by child position, and restored
     * by resetScroll.
     */
    private float childTranslations[];
    /**
     * Set once onDrag accepts the drag as a page swipe; later moves then shift the content instead
     * of retesting the start.
     */
    boolean scrollStarted;
    /**
     * Ensures onFling starts only one animation per gesture.
     */
    private boolean flinging;
    private boolean dragMoved;
    /**
     * Armed by startGesture and cleared by resetScroll; onDrag and onFling do nothing while it is
     * false.
     */
    private boolean gestureActive;
    /**
     * Neighbour page rectangles copied from getPageBounds; prevCount and nextCount add
     * bounds.length / 5 for each copy.
     */
    double prevBounds[];
    double nextBounds[];
    int prevCount;
    int nextCount;

    public PageSwipeController(PDFViewCtrl ctrl) {
        viewCtrl = ctrl;
        scrollStarted = false;
        scrollTranslation = 0;
        verticalOffset = 0;
        flingHandler = new SwipeHandler(this);
        flinging = false;
        dragMoved = false;
        gestureActive = false;
        // The 10 dp gap is fixed here, while startGesture replaces both speeds with its own dp
        // arguments on every gesture.
        minDragDistance = ctrl.dpToPx(10F);
        flingSpeed = ctrl.dpToPx(ctrl.slidingSpeedX);
        flingVelocityThreshold = ctrl.dpToPx(ctrl.slidingSpeedY);
    }

    /**
     * Ends the swipe. With changePage false the drag is undone by scrolling back by offsetX,
     * rounded: 12.4 gives scrollBy(-12). With true the view jumps to targetPage. Either way, child
     * translations saved at drag start are restored and input is enabled again.
     */
    private void resetScroll(boolean changePage)
    {
        scrollStarted = false;
        scrollTranslation = 0;
        verticalOffset = 0;
        if (!changePage)
        {
            viewCtrl.scrollBy(-(int)(offsetX + 0.5), 0);
        } else
        {
            viewCtrl.setCurrentPage(targetPage);
        }
        // Neighbour rectangles are dropped so that the next swipe measures them again.
        nextBounds = null;
        nextCount = 0;
        prevBounds = null;
        prevCount = 0;
        int childCount = viewCtrl.getChildCount();
        // Translations are restored only if onDrag saved them when the swipe started.
        if (childCount > 0 && childTranslations != null)
        {
            for (int i = 0; i < childCount; i++)
                viewCtrl.getChildAt(i).setTranslationX(childTranslations[i]);

            childTranslations = null;
        }
        // Disarms the gesture, so further onDrag and onFling calls are ignored until the next
        // startGesture; it also re-enables the interaction that onFling turned off.
        gestureActive = false;
        viewCtrl.setInteractionEnabled(true);
        // PAGE_CHANGE_END plus a single queued message 0 (any pending one is removed first) tell
        // the tile updater that the swipe is over.
        viewCtrl.pageChangeState = PDFViewCtrl.PAGE_CHANGE_END;
        viewCtrl.tileUpdateHandler.removeMessages(0);
        viewCtrl.tileUpdateHandler.sendEmptyMessage(0);
        viewCtrl.invalidate();
    }

    /**
     * Single mode needs currentPage > 1. Facing mode needs more than two pages and visiblePage >
     * 2. Facing-with-cover needs visiblePage >= 2. Any other mode, and a one-page document, gives
     * false.
     */
    private boolean hasPreviousPage()
    {
        boolean flag = false;
        if (pageCount > 1)
        {
            int mode = viewCtrl.getPagePresentationMode();
            if (mode == PDFViewCtrl.PAGE_PRESENTATION_SINGLE)
            {
                if (currentPage > 1)
                    flag = true;
            } else
            if (mode == PDFViewCtrl.PAGE_PRESENTATION_FACING)
            {
                if (pageCount > 2 && visiblePage > 2)
                    flag = true;
            } else
            if (mode == PDFViewCtrl.PAGE_PRESENTATION_FACING_COVER && visiblePage >= 2)
                flag = true;
        }
        return flag;
    }

    // Renders the given page off-screen and returns the page rectangles of the view region.
    private double[] getPageBounds(int page)
    {
        double[] bounds;
        // Returns null without a document, for a page outside 1..page count, or on exception. The
        // finally block restores the viewing state and the tiling region size and resumes
        // rendering even after an exception.
        if (viewCtrl.doc != null && page > 0 && page <= viewCtrl.getPageCount())
        {
            // Records whether a render was in progress, so that asyncHandler can restart it in
            // finally.
            boolean wasRendering = !viewCtrl.isFinishedRendering();
            // The canvas size is saved because laying out another page may change it.
            int savedCanvasWidth = viewCtrl.viewCanvasWidth;
            int savedCanvasHeight = viewCtrl.viewCanvasHeight;
            viewCtrl.capturing = true;
            viewCtrl.refreshSuspended = true;
            viewCtrl.cancelRendering();
            // The page, zoom and scroll are pushed here and restored in finally, so measuring a
            // neighbour leaves the current page as it was.
            viewCtrl.pushViewingStates();
            try
            {
                // Layout is rebuilt under tileLock, and only when the page changed in a
                // non-continuous mode.
                if (viewCtrl.setCurrentPage(page) && !viewCtrl.isContinuousPagePresentationMode(viewCtrl.pagePresentationMode))
                {
                    viewCtrl.tileLock.lock();
                    try
                    {
                        viewCtrl.syncTileCacheLayout();
                    } finally
                    {
                        viewCtrl.tileLock.unlock();
                    }
                }
                // Rectangles are requested over the whole canvas, from 0,0 to
                // canvasWidth,canvasHeight.
                bounds = viewCtrl.getPageRects(0.0, 0.0, viewCtrl.canvasWidth, viewCtrl.canvasHeight);
            } catch (Exception e)
            {
                // The finally block still restores the state before null is returned.
                return null;
            } finally
            {
                viewCtrl.popViewingStates(true);
                viewCtrl.refreshSuspended = false;
                viewCtrl.requestRendering();
                viewCtrl.viewCanvasWidth = savedCanvasWidth;
                viewCtrl.viewCanvasHeight = savedCanvasHeight;
                viewCtrl.capturing = false;
                if (wasRendering)
                    viewCtrl.asyncHandler.sendEmptyMessage(0);
            }
        } else
        {
            bounds = null;
        }
        return bounds;
    }

    /**
     * Single mode compares currentPage with pageCount, while both facing modes compare
     * visiblePage; other modes and one-page documents give false.
     */
    private boolean hasNextPage()
    {
        boolean flag = false;
        if (pageCount > 1)
        {
            int mode = viewCtrl.getPagePresentationMode();
            if (mode == PDFViewCtrl.PAGE_PRESENTATION_SINGLE)
            {
                if (currentPage < pageCount)
                    flag = true;
            } else
            if (mode == PDFViewCtrl.PAGE_PRESENTATION_FACING)
            {
                if (pageCount > 2 && visiblePage < pageCount)
                    flag = true;
            } else
            if (mode == PDFViewCtrl.PAGE_PRESENTATION_FACING_COVER && visiblePage < pageCount)
                flag = true;
        }
        return flag;
    }

    /**
     * Steps back one page in single mode, or two in the facing modes, from visiblePage; other
     * modes give 0. Negative results become 0, e.g. facing mode with visiblePage 1 gives -1, then
     * 0.
     */
    private int getPreviousPageIndex()
    {
        int mode = viewCtrl.getPagePresentationMode();
        int page;
        if (mode == PDFViewCtrl.PAGE_PRESENTATION_SINGLE)
            page = visiblePage - 1;
        else if (mode != PDFViewCtrl.PAGE_PRESENTATION_FACING
                && mode != PDFViewCtrl.PAGE_PRESENTATION_FACING_COVER)
            page = 0;
        else
            page = visiblePage - 2;
        return page >= 0 ? page : 0;
    }

    /**
     * Steps forward one page in single mode, or two in the facing modes, capped at the page count;
     * it is 0 on the last page or in other modes. Example: 9 pages, facing, visiblePage 8 gives
     * 10, capped to 9.
     */
    private int getNextPageIndex()
    {
    	int mode = viewCtrl.getPagePresentationMode();
        int lastPage = viewCtrl.getPageCount();
        int page = 0;
        if (mode == PDFViewCtrl.PAGE_PRESENTATION_SINGLE)
        {
            if (visiblePage < lastPage)
                page = visiblePage + 1;
        } else
        if ((mode == PDFViewCtrl.PAGE_PRESENTATION_FACING
                || mode == PDFViewCtrl.PAGE_PRESENTATION_FACING_COVER) && visiblePage < lastPage)
        {
            page = visiblePage + 2;
            if (page > lastPage)
                page = lastPage;
        }
        return page;
    }

    // Advances the fling animation by one step; returns true while it is still running.
    static boolean advanceFling(PageSwipeController controller)
    {
        boolean changePage;
        // With no planned movement there is nothing to animate, so it goes straight to
        // resetScroll(true), which jumps to targetPage.
        if (controller.flingDirection == 0)
        {
            changePage = true;
        } else
        {
            // Keeps stepping while the distance covered since the fling began is below
            // flingDistance.
            if (Math.abs(controller.offsetX - controller.flingStartOffset) < Math.abs(controller.flingDistance))
            {
                long elapsed = SystemClock.uptimeMillis() - controller.flingStartTime;
                // The offset grows linearly with time: speed 2000 px/s after 100 ms gives 200 px.
                // It is capped at flingDistance so that the last step lands exactly on the planned
                // end.
                float offset = controller.flingDirection * controller.flingSpeed * elapsed / 1000.0F;
                controller.offsetX = (Math.abs(offset) >= Math.abs(controller.flingDistance)
                        ? controller.flingDirection * controller.flingDistance : offset) + controller.flingStartOffset;
                controller.scrollTranslation = (int)(controller.offsetX + 0.5);
                int childCount = controller.viewCtrl.getChildCount();
                if (childCount > 0)
                {
                    for (int i = 0; i < childCount; i++)
                        controller.viewCtrl.getChildAt(i).setTranslationX(controller.scrollTranslation);
                }
                controller.viewCtrl.invalidate();
                return true;
            }
            // When finished, it commits only if the target differs from the starting page;
            // otherwise resetScroll(false) scrolls back by offsetX.
            changePage = controller.targetPage != controller.currentPage;
        }
        controller.resetScroll(changePage);
        return false;
    }

    public final void onDrag(MotionEvent motionevent)
    {
        // Does nothing until startGesture arms the gesture, and nothing for a document with no
        // pages.
        if (gestureActive)
        {
            if (pageCount != 0)
            {
                lastX = motionevent.getX();
                lastY = motionevent.getY();
                if (!scrollStarted)
                {
                    // First phase: decide once whether this drag starts a page swipe.
                    int scrollX = viewCtrl.getScrollX();
                    int direction = 0;
                    float dy = lastY - downY;
                    float dx = lastX - downX;
                    // Only a mostly horizontal drag of at least 3 px counts, and only at a content
                    // edge. A leftward drag needs the canvas's right edge within 1 px of the
                    // view's right side (direction 1); a rightward drag needs scrollX within 1 px
                    // of 0 (-1). Example: width 1000, canvas 1500 and scrollX 500 give 1500 >=
                    // 1499, so a leftward 5 px drag gives 1.
                    if (Math.abs(dx) >= Math.abs(dy))
                    {
                        if (dx <= -3F)
                        {
                            if (scrollX + viewCtrl.getWidth() >= viewCtrl.getViewCanvasWidth() - 1.0F)
                                direction = 1;
                        } else
                        if (dx >= 3F && scrollX <= 1.0F)
                            direction = -1;
                    }
                    // layoutDirection flips which neighbour a drag direction reveals.
                    int pageDirection = direction * viewCtrl.layoutDirection;
                    if (pageDirection != 0)
                    {
                        // Fresh arrays of ten doubles are allocated whenever a swipe direction is
                        // found; at five per rectangle they hold two.
                        nextCount = 0;
                        nextBounds = new double[10];
                        prevCount = 0;
                        prevBounds = new double[10];
                    }
                    // Toward the next page: measure it, and also the previous one when
                    // scrollOrigin < width - downX.
                    if (pageDirection > 0)
                    {
                        if (hasNextPage())
                        {
                            double[] bounds = getPageBounds(getNextPageIndex());
                            if (bounds != null)
                            {
                                nextCount += bounds.length / 5;
                                int i = 0;
                                while (i < bounds.length) 
                                {
                                	nextBounds[i] = bounds[i];
                                	i++;
                                }
                            }
                        }
                        if (hasPreviousPage() && scrollOrigin < (float)viewCtrl.getWidth() - downX)
                        {
                            double[] bounds = getPageBounds(getPreviousPageIndex());
                            if (bounds != null)
                            {
                                prevCount += bounds.length / 5;
                                int i = 0;
                                while (i < bounds.length) 
                                {
                                	prevBounds[i] = bounds[i];
                                	i++;
                                }
                            }
                        }
                        // Set even when no neighbour could be measured, so later moves still shift
                        // the content.
                        scrollStarted = true;
                    } else
                    if (pageDirection < 0)
                    {
                        if (hasPreviousPage())
                        {
                            double[] bounds = getPageBounds(getPreviousPageIndex());
                            if (bounds != null)
                            {
                                prevCount += bounds.length / 5;
                                int i = 0;
                                while (i < bounds.length) 
                                {
                                	prevBounds[i] = bounds[i];
                                	i++;
                                }
                            }
                        }
                        if (hasNextPage() && scrollOrigin < (float)viewCtrl.getWidth() - downX)
                        {
                            double[] bounds = getPageBounds(getNextPageIndex());
                            if (bounds != null)
                            {
                                nextCount += bounds.length / 5;
                                int i = 0;
                                while (i < bounds.length) 
                                {
                                	nextBounds[i] = bounds[i];
                                	i++;
                                }
                            }
                        }
                        scrollStarted = true;
                    }
                    // Saves each child's translation for resetScroll and announces
                    // PAGE_CHANGE_BEGIN with a single pending tile update.
                    if (scrollStarted)
                    {
                        int childCount = viewCtrl.getChildCount();
                        if (childCount > 0)
                        {
                            childTranslations = new float[childCount];
                            for (int i = 0; i < childCount; i++)
                            {
                                View view = viewCtrl.getChildAt(i);
                                childTranslations[i] = view.getTranslationX();
                            }

                        }
                        viewCtrl.pageChangeState = PDFViewCtrl.PAGE_CHANGE_BEGIN;
                        viewCtrl.tileUpdateHandler.removeMessages(0);
                        viewCtrl.tileUpdateHandler.sendEmptyMessage(0);
                    }
                } else
                {
                    // Second phase: the content follows the finger.
                    dragMoved = true;
                    // offsetX = (lastX - downX) + (scrollX - scrollOrigin), then rounded. A finger
                    // 80 px left of downX with no change in scroll gives -80.
                    offsetX = -(-lastX + downX) + ((float)viewCtrl.getScrollX() - scrollOrigin);
                    offsetX = (int)(offsetX + 0.5);
                    scrollTranslation = (int)offsetX;
                    // Children are kept at vertical translation 0, so the swipe moves them only
                    // sideways.
                    verticalOffset = 0;
                    int childCount = viewCtrl.getChildCount();
                    if (childCount > 0)
                    {
                        for (int i = 0; i < childCount; i++)
                        {
                            View view = viewCtrl.getChildAt(i);
                            view.setTranslationX(scrollTranslation);
                            view.setTranslationY(0.0F);
                        }

                    }
                    int width = viewCtrl.getWidth();
                    int scrollX = viewCtrl.getScrollX();
                    float canvasWidth = viewCtrl.getViewCanvasWidth();
                    // The current content spans contentLeft..contentRight on screen. The left
                    // neighbour and the right one are each set apart by minDragDistance. The
                    // *Visible values are the visible widths of the three.
                    float leftShift = -minDragDistance - (float)width;
                    float rightShift = canvasWidth + minDragDistance;
                    float contentLeft = offsetX - (float)scrollX;
                    float contentRight = (canvasWidth + offsetX) - (float)scrollX;
                    float leftPageLeft = (offsetX + leftShift) - (float)scrollX;
                    float leftPageRight = (offsetX + ((float)width + leftShift)) - (float)scrollX;
                    float rightPageLeft = (offsetX + rightShift) - (float)scrollX;
                    float rightPageRight = (offsetX + ((float)width + rightShift)) - (float)scrollX;
                    // Each visible width is the span's overlap with 0..width. For contentLeft 600,
                    // contentRight 1600 and width 1000 it is 1000 - 600 = 400.
                    float bestVisible = Math.min(width, contentRight) - Math.max(0.0F, contentLeft);
                    float leftPageVisible = Math.min(width, leftPageRight) - Math.max(0.0F, leftPageLeft);
                    float rightPageVisible = Math.min(width, rightPageRight) - Math.max(0.0F, rightPageLeft);
                    // The plan is cleared, and it stays at zero unless a gap is found below.
                    flingDirection = 0;
                    flingDistance = 0;
                    remainingWidth = 0;
                    // If the current content still covers the whole view, no edge is exposed, so
                    // the swipe ends at once and the offset is undone.
                    if (contentLeft <= 0.0F && contentRight >= (float)width)
                    {
                        resetScroll(false);
                    } else
                    {
                        // The target is whichever of the current, left and right pages shows most.
                        // The left page is the previous one when layoutDirection > 0, and the next
                        // one otherwise.
                        targetPage = currentPage;
                        fallbackPage = currentPage;
                        if (viewCtrl.layoutDirection > 0)
                        {
                            if (leftPageVisible > bestVisible && hasPreviousPage())
                            {
                                targetPage = getPreviousPageIndex();
                                bestVisible = leftPageVisible;
                            }
                            if (rightPageVisible > bestVisible && hasNextPage())
                                targetPage = getNextPageIndex();
                        } else
                        {
                            if (leftPageVisible > bestVisible && hasNextPage())
                            {
                                targetPage = getNextPageIndex();
                                bestVisible = leftPageVisible;
                            }
                            if (rightPageVisible > bestVisible && hasPreviousPage())
                                targetPage = getPreviousPageIndex();
                        }
                        // Clamped to 1..pageCount because the index helpers return 0 when there is
                        // no neighbour.
                        if (targetPage <= 0)
                            targetPage = 1;
                        if (targetPage > pageCount)
                            targetPage = pageCount;
                        // A gap on one side plans a fling. Past half the width with a neighbour
                        // there, it slides the rest of the way. Otherwise it snaps back and that
                        // neighbour becomes fallbackPage. For width 1000, minDragDistance 30 and
                        // contentLeft 600, leftPageRight is 570, giving a forward fling of 430 with
                        // remainingWidth 570. A gap of 300 snaps back 300, with remainingWidth 700.
                        if (viewCtrl.layoutDirection > 0)
                        {
                            if (contentLeft > 0.0F)
                            {
                                if (contentLeft > (float)width / 2.0F && hasPreviousPage())
                                {
                                    flingDirection = 1;
                                    flingDistance = (int)((float)width - leftPageRight + 0.5);
                                    remainingWidth = width - flingDistance;
                                } else
                                {
                                    flingDirection = -1;
                                    flingDistance = (int)(contentLeft + 0.5);
                                    remainingWidth = width - flingDistance;
                                    fallbackPage = getPreviousPageIndex();
                                }
                            } else
                            if (contentRight < (float)width)
                                if (contentRight <= (float)width / 2.0F && hasNextPage())
                                {
                                    flingDirection = -1;
                                    flingDistance = (int)(rightPageLeft + 0.5);
                                    remainingWidth = width - flingDistance;
                                } else
                                {
                                    flingDirection = 1;
                                    flingDistance = (int)((float)width - contentRight + 0.5);
                                    remainingWidth = width - flingDistance;
                                    fallbackPage = getNextPageIndex();
                                }
                        } else
                        if (contentLeft > 0.0F)
                        {
                            if (contentLeft > (float)width / 2.0F && hasNextPage())
                            {
                                flingDirection = 1;
                                flingDistance = (int)((float)width - leftPageRight + 0.5);
                                remainingWidth = width - flingDistance;
                            } else
                            {
                                flingDirection = -1;
                                flingDistance = (int)(contentLeft + 0.5);
                                remainingWidth = width - flingDistance;
                                fallbackPage = getNextPageIndex();
                            }
                        } else
                        if (contentRight < (float)width)
                            if (contentRight <= (float)width / 2.0F && hasPreviousPage())
                            {
                                flingDirection = -1;
                                flingDistance = (int)(rightPageLeft + 0.5);
                                remainingWidth = width - flingDistance;
                            } else
                            {
                                flingDirection = 1;
                                flingDistance = (int)((float)width - contentRight + 0.5);
                                remainingWidth = width - flingDistance;
                                fallbackPage = getPreviousPageIndex();
                            }
                    }
                    viewCtrl.invalidate();
                }
            }
        }
    }

    public final void onFling(MotionEvent motionevent, float velocityX)
    {
        // Starts the animation once per gesture; if the finger never moved after the swipe began,
        // onDrag is run first to build a plan.
        if (gestureActive && !flinging)
        {
            if (!dragMoved)
                onDrag(motionevent);
            // A fling faster than the threshold and against the planned direction reverses it:
            // toward fallbackPage over remainingWidth. Example: a 300 px snap-back (-1) with
            // remainingWidth 700 and a rightward fling becomes +1 over 700, which reaches the
            // previous page.
            if (Math.abs(velocityX) > flingVelocityThreshold)
                if (velocityX < 0.0F)
                {
                    if (flingDirection > 0 && fallbackPage > 0)
                    {
                        targetPage = fallbackPage;
                        flingDirection = -flingDirection;
                        flingDistance = remainingWidth;
                    }
                } else
                if (flingDirection < 0 && fallbackPage > 0)
                {
                    targetPage = fallbackPage;
                    flingDirection = -flingDirection;
                    flingDistance = remainingWidth;
                }
            // Interaction stays off until resetScroll; flingStartTime and flingStartOffset anchor
            // advanceFling's time-based offset.
            flinging = true;
            viewCtrl.setInteractionEnabled(false);
            flingStartTime = SystemClock.uptimeMillis();
            flingStartOffset = offsetX;
            flingHandler.sendEmptyMessage(0);
        }
    }

    /**
     * flingSpeedDp and velocityThresholdDp are the fling speed and velocity threshold in dp.
     */
    public final void startGesture(MotionEvent motionevent, int flingSpeedDp, int velocityThresholdDp)
    {
        // The touch-down point and scroll origin are the reference for every later offset.
        downX = motionevent.getX();
        lastX = downX;
        downY = motionevent.getY();
        lastY = downY;
        scrollOrigin = viewCtrl.getScrollX();
        scrollStarted = false;
        // Page numbers are taken here, so the neighbour tests during the gesture use the values
        // from touch-down.
        currentPage = viewCtrl.getCurrentPage();
        targetPage = currentPage;
        pageCount = viewCtrl.getPageCount();
        visiblePage = viewCtrl.getVisiblePageNumber();
        flinging = false;
        dragMoved = false;
        gestureActive = true;
        flingSpeed = viewCtrl.dpToPx(flingSpeedDp);
        flingVelocityThreshold = viewCtrl.dpToPx(velocityThresholdDp);
    }
}
