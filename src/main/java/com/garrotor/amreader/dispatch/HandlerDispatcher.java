/*
 * Base for the dispatchers: it holds a list of Android Handlers, and dispatchMessage posts one
 * Message to each, in registration order. Subclasses choose in handleEvent which events reach
 * dispatchMessage; the one-argument handleEvent passes null for issueId and obj.
 */
package com.garrotor.amreader.dispatch;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public abstract class HandlerDispatcher implements Dispatcher
{
    private static final String TAG = HandlerDispatcher.class.getSimpleName();
    /**
     * A handler added twice appears twice and gets each message twice; removeHandler drops one
     * occurrence.
     */
    private final List<Handler> handlers = new ArrayList<>();

    public void clear()
    {
        handlers.clear();
    }

    public final void dispatchMessage(int what, int arg1, int arg2, Object obj)
    {
        if(!handlers.isEmpty())
        {
            for (Handler h : handlers)
            {
                // sendToTarget queues the message on the handler's looper, so handlers run later
                // rather than inside this loop, and all of them receive the same obj reference.
                Message.obtain(h, what, arg1, arg2, obj).sendToTarget();
            }
        }
    }

    public final void addHandler(Handler handler)
    {
        handlers.add(handler);
    }

    public boolean handleEvent(final int event)
    {
        return handleEvent(event, null, null);
    }

    public abstract boolean handleEvent(int event, String issueId, Object obj);

    public final void removeHandler(Handler handler)
    {
        handlers.remove(handler);
    }
}
