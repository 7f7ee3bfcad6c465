/*
 * Forwards every event unchanged with its obj to registered handlers and always returns false.
 */
package com.garrotor.amreader.dispatch;

public class SimpleDispatcher extends HandlerDispatcher
{
    private static SimpleDispatcher instance;

    public SimpleDispatcher()
    {
        instance = this;
    }

    @Override
    public boolean handleEvent(int event, String issueId, Object obj)
    {
        dispatchMessage(event, -1, -1, obj);
        return false;
    }
}
