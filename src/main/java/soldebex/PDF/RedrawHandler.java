/*
 * Handler on the creating thread's looper; scheduleRedraw sets the view control's purging flag and
 * keeps at most one message 0 queued.
 */
package soldebex.PDF;

import android.os.Handler;

class RedrawHandler extends Handler {
    private PDFViewCtrl viewCtrl;

    RedrawHandler(PDFViewCtrl aview)
    {
        super();
        viewCtrl = aview;
    }

    RedrawHandler(PDFViewCtrl aview, byte unused)
    {
        this(aview);
    }

    public final void scheduleRedraw()
    {
        viewCtrl.purging = true;
        if (!hasMessages(0))
            sendEmptyMessage(0);
    }
}
