/*
 * Drives the swipe fling: each message 0 advances it one step and posts another while advanceFling
 * reports that it is still running.
 */
package soldebex.PDF;

import android.os.Handler;
import android.os.Message;

final class SwipeHandler extends Handler
{
    private PageSwipeController owner;

    SwipeHandler(PageSwipeController aowner)
    {
        super();
        owner = aowner;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if (PageSwipeController.advanceFling(owner))
            sendEmptyMessage(0);
    }
}
