/*
 * Forwards every event unchanged with its obj to registered handlers, drops issueId and always
 * returns false; clear also resets the static latest-instance field to null.
 */
package com.garrotor.amreader.dispatch;

import android.content.Context;

public class NetworkDispatcher extends HandlerDispatcher
{
    private static NetworkDispatcher instance;

    public NetworkDispatcher(Context context)
    {
        instance = this;
    }

    @Override
    public void clear()
    {
        super.clear();
        instance = null;
    }

    @Override
    public boolean handleEvent(final int event, String issueId, Object obj)
    {
        dispatchMessage(event, -1, -1, obj);
        return false;
    }
}
