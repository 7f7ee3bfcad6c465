package com.garrotor.amreader.view;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import soldebex.PDF.PDFViewCtrl;

/**
 * The issue reader's PDF view. openPage and updatePageLayout can be called from any thread, and
 * openPage also before the document is set or laid out: the page is then kept and shown once the
 * view has laid out its document. A confirmed single tap is passed on to the
 * OnSingleTapConfirmedListener, and the loading dialog is hidden once a document is shown.
 */
public class AMPDFView extends PDFViewCtrl
{
    /** Whether the document in the view holds the whole issue; cachedPage is its page count. */
    public boolean fullyCached;
    public int cachedPage;
    private boolean documentReady;
    /** The page openPage was given before the document could show it; 0 for none. */
    private int pendingPage;
    private ProgressBar loadingDialog;
    private OnSingleTapConfirmedListener singleTapListener;

    public AMPDFView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AMPDFView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Marks whether the document is shown; the loading dialog is visible while it is not.
     */
    public void setDocumentReady(boolean ready)
    {
        documentReady = ready;
        if (loadingDialog != null)
            loadingDialog.setVisibility(ready ? View.GONE : View.VISIBLE);
    }

    public void setLoadingDialog(ProgressBar progress)
    {
        loadingDialog = progress;
    }

    public void setOnSingleTapConfirmed(OnSingleTapConfirmedListener listener)
    {
        singleTapListener = listener;
    }

    /**
     * Shows the given page of the document in the view. Off the UI thread the call is posted to
     * it; without a laid-out document the page waits for the next layout.
     */
    public void openPage(final int page)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    openPage(page);
                }
            });
            return;
        }
        if (getDoc() == null || isLayoutRequested() || getWidth() == 0)
        {
            pendingPage = page;
            return;
        }
        setCurrentPage(page);
    }

    /**
     * Lays the pages out again. Off the UI thread the call is posted to it, as it changes the
     * view's layout.
     */
    @Override
    public void updatePageLayout()
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    updatePageLayout();
                }
            });
            return;
        }
        super.updatePageLayout();
    }

    /**
     * Lays the pages out again after the presentation mode changed.
     */
    public void refreshPresentation()
    {
        updatePageLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (getDoc() != null && right > left && bottom > top)
        {
            cachedPage = getPageCount();
            fullyCached = true;
            if (pendingPage > 0)
            {
                int page = pendingPage;
                pendingPage = 0;
                setCurrentPage(page);
            }
            if (!documentReady)
                setDocumentReady(true);
        }
    }

    @Override
    protected boolean onSingleTapConfirmed(MotionEvent e)
    {
        boolean result = super.onSingleTapConfirmed(e);
        if (singleTapListener != null)
            singleTapListener.onPostSingleTapConfirmed();
        return result;
    }
}
