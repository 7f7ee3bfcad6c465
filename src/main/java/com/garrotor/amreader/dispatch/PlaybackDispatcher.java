/*
 * Turns events 16 and 17 into -16 and -17, posted to registered handlers with no payload, and
 * drops every other event; handleEvent always returns false. clear is not overridden, so
 * getInstance keeps returning the latest instance after clear.
 */
package com.garrotor.amreader.dispatch;

public class PlaybackDispatcher extends HandlerDispatcher
{
    private static PlaybackDispatcher instance;

    public PlaybackDispatcher()
    {
        instance = this;
    }

    public static PlaybackDispatcher getInstance()
    {
        return instance;
    }

    @Override
    public boolean handleEvent(final int event, String issueId, Object obj)
    {
        switch (event)
        {
            case 16:
                dispatchMessage(-16, -1, -1, null);
                break;
            case 17:
                dispatchMessage(-17, -1, -1, null);
                break;
            default:
                break;
        }
        return false;
    }

}
