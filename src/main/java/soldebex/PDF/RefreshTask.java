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
        owner.viewCtrl.bitmapLock.lock();
        if (owner.viewCtrl.pageBitmap != null)
        {
            owner.viewCtrl.pageBitmap.recycle();
            owner.viewCtrl.pageBitmap = null;
        }
        owner.viewCtrl.bitmapPage = 0;
        owner.viewCtrl.bitmapLock.unlock();
        owner.viewCtrl.doProgressiveRender();
    }
}
