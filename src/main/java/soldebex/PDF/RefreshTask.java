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
     * bitmapLock, so holders of the lock never reach a recycled bitmap. refreshView is called only
     * after unlocking.
     */
    @Override
    public final void run()
    {
        ((PDFViewCtrl)owner.viewCtrl).bitmapLock.lock();
        if (((PDFViewCtrl)owner.viewCtrl).pageBitmap != null)
        {
            ((PDFViewCtrl)owner.viewCtrl).pageBitmap.recycle();
            PDFViewCtrl.setCacheBitmap(((PDFViewCtrl) owner.viewCtrl), null);
        }
        PDFViewCtrl.setCacheState(((PDFViewCtrl) owner.viewCtrl), 0);
        ((PDFViewCtrl)owner.viewCtrl).bitmapLock.unlock();
        PDFViewCtrl.refreshView(((PDFViewCtrl) owner.viewCtrl));
    }
}
