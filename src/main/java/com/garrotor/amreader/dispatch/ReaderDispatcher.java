/*
 * Passes only event 20, with its obj, to registered handlers; every other event is dropped and
 * handleEvent always returns false. getInstance returns the most recently constructed instance.
 */
package com.garrotor.amreader.dispatch;

public class ReaderDispatcher extends HandlerDispatcher
{
    private static ReaderDispatcher instance;

    public ReaderDispatcher()
    {
        instance = this;
    }

    public static ReaderDispatcher getInstance()
    {
        return instance;
    }


    @Override
    public boolean handleEvent(final int event, String issueId, Object obj)
    {
        switch (event)
        {
            case 20:
                dispatchMessage(20, -1, -1, obj);
                break;
            default:
                break;
        }
        return false;
    }

}
