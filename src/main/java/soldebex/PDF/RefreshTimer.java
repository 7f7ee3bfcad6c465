/*
 * Starts a java.util.Timer that runs a RefreshTask after delay ms and then every period ms, until
 * cancel stops the timer.
 */
package soldebex.PDF;

import java.util.Timer;

final class RefreshTimer
{
    private Timer timer;
    final PDFViewCtrl viewCtrl;

    public RefreshTimer(final PDFViewCtrl ctrl, long delay, long period)
    {
        viewCtrl = ctrl;
        timer = new Timer();
        timer.schedule(new RefreshTask(this), delay, period);
    }

    public final void cancel()
    {
        timer.cancel();
    }

}
