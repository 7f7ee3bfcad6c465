package soldebex.PDF;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private RefreshTimer owner;

    RefreshTask(RefreshTimer aowner)
    {
        super();
        owner = aowner;
    }

    /**
     * Runs on the Timer thread. The bitmap is recycled and its reference cleared together under
     * bitmapLock, so holders of the lock never reach a recycled bitmap. doProgressiveRender, which
     * has the renderer deliver what it has drawn so far, is called only after unlocking.
     */
    @Override
    public final void run()
    {
        ((PDFViewCtrl)owner.viewCtrl).bitmapLock.lock();
        if (((PDFViewCtrl)owner.viewCtrl).pageBitmap != null)
        {
            ((PDFViewCtrl)owner.viewCtrl).pageBitmap.recycle();
            ((PDFViewCtrl)owner.viewCtrl).pageBitmap = null;
        }
        ((PDFViewCtrl)owner.viewCtrl).bitmapPage = 0;
        ((PDFViewCtrl)owner.viewCtrl).bitmapLock.unlock();
        ((PDFViewCtrl)owner.viewCtrl).doProgressiveRender();
    }
}
