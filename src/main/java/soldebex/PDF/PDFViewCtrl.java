package soldebex.PDF;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.VideoView;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import soldebex.Common.Matrix2D;
import soldebex.Common.PDFNetException;
import soldebex.SDF.SDFDoc;
import soldebex.SDF.SecurityHandler;

/**
 * This class is a view control that can show a PDF document. It
 * handles layout, zooming, scrolling, async loading of document pages,
 * thumbnails and text selection. The view control needs to be
 * attached to a PDFDoc in order to show anything.
 */
public class PDFViewCtrl extends ViewGroup {
    /**
     * These are event codes for DocumentDownloadListener.onDownloadEvent; openURL reports
     * DOWNLOAD_FAILED when opening throws.
     */
    final public static int DOWNLOAD_PAGE = 0;
    final public static int DOWNLOAD_THUMB = 1;
    final public static int DOWNLOAD_NAMED_DESTS = 2;
    final public static int DOWNLOAD_OUTLINE = 3;
    final public static int DOWNLOAD_FINISHED = 4;
    final public static int DOWNLOAD_FAILED = 5;
    /** Do not rasterize overprint but simulate the color blending effects */
    final static public int OVERPRINT_OFF = 0;
    /** Rasterize overprint inks at 8 (or less) bits/component */
    final static public int OVERPRINT_ON = 1;
    /**
     * Rasterize pdf/x overprint image at reduced bit depth, but rasterize
     * non-overprint images at full range
     */
    final static public int OVERPRINT_PDFX = 2;
    /**
     * These are values of pageChangeState. initialize starts at END, and gotoPage sets END after a
     * page turn in non-continuous modes.
     */
    final public static int PAGE_CHANGE_BEGIN = -1;
    final public static int PAGE_CHANGE_ONGOING = 0;
    final public static int PAGE_CHANGE_END = 1;
    /** Fit the whole page. */
    final public static int PAGE_VIEW_FIT_PAGE = 0;
    /** Fit page width; scaling based on width. */
    final public static int PAGE_VIEW_FIT_WIDTH = 1;
    /** Fit page height; scaling based on height. */
    final public static int PAGE_VIEW_FIT_HEIGHT = 2;
    /** Zoom; no auto window fitting. */
    final public static int PAGE_VIEW_ZOOM = 3;
    /** Single page presentation mode. */
    final public static int PAGE_PRESENTATION_SINGLE = 1;
    /** Single page continuous presentation mode. */
    final public static int PAGE_PRESENTATION_SINGLE_CONT = 2;
    /** Two-page facing presentation mode. */
    final public static int PAGE_PRESENTATION_FACING = 3;
    /** Two-page facing continuous mode. */
    final public static int PAGE_PRESENTATION_FACING_CONT = 4;
    /** Two-page facing presentation mode with a cover page. */
    final public static int PAGE_PRESENTATION_FACING_COVER = 5;
    /** Two-page facing continuous mode with a cover page. */
    final public static int PAGE_PRESENTATION_FACING_COVER_CONT = 6;

    /** Zoom is unrestricted. */
    final public static int ZOOM_LIMIT_NONE = 3;
    /** Restricts the zoom to the [minimum, maximum] interval. */
    final public static int ZOOM_LIMIT_ABSOLUTE = 1;
    /**
     * Restricts the zoom to the [minimum, maximum] interval, where both limits
     * are factors of the zoom that fits the page in the current view mode.
     */
    final public static int ZOOM_LIMIT_RELATIVE = 2;

    /** Structural mode for text selection. */
    final public static int TEXT_SELECTION_MODE_STRUCTURAL = 0;
    /** Rectangular mode for text selection. */
    final public static int TEXT_SELECTION_MODE_RECTANGULAR = 1;
    /** This code represents a prior event that was an unknown event. */
    final public static int PRIOR_EVENT_OTHER = 0;
    /** This code represents a prior event that was a scrolling event. */
    final public static int PRIOR_EVENT_SCROLLING = 1;
    /** This code represents a prior event that was a pinch event. */
    final public static int PRIOR_EVENT_PINCH = 2;
    /** This code represents a prior event that was a fling event. */
    final public static int PRIOR_EVENT_FLING = 3;
    /** This code represents a prior event that was a double tap event. */
    final public static int PRIOR_EVENT_DBLTAP = 4;
    /** The document text search was canceled. */
    final public static int TEXT_SEARCH_CANCELED = -1;
    /** The document text search did not find the pattern. */
    final public static int TEXT_SEARCH_NOT_FOUND = 0;
    /** The document text search found the pattern. */
    final public static int TEXT_SEARCH_FOUND = 1;
    /** The document text search was not started because of invalid input. */
    final public static int TEXT_SEARCH_INVALID_INPUT = 2;

    final static protected int mContinuousModeCanvasId = 0;
    final static protected int mMaxTileNumPerCanvas = 100000;

    /**
     * When set, onTouchEvent reports the next ACTION_UP as PRIOR_EVENT_DBLTAP and clears it.
     */
    boolean doubleTapPending;
    boolean toolScaling;
    boolean cancelFlag;
    /**
     * This is a copy made with MotionEvent.obtain on ACTION_DOWN, since the framework reuses the
     * original event.
     */
    MotionEvent lastDownEvent;
    boolean longPressHandled;

    /**
     * The current transformation matrix used for the sliding animation.
     */
    private Matrix slidingMatrix;

    /** Matrix used for drawing thumbnails and the scaled page bitmap. */
    private Matrix drawMatrix;
    private android.graphics.Rect srcRect;
    private android.graphics.Rect dstRect;
    private RectF srcRectF;
    private RectF dstRectF;

    /** An instance of the Paint class used for drawing the control. */
    private Paint paint;

    /**
     * The array which contains cache entries currently being used
     * for drawing.
     */
    private TileCache.TileCacheEntry[] drawEntries;

    /**
     * It is reused by every draw to hold tiles until the placeholders are down.
     */
    private LinkedList<DeferredTile> deferredTiles;

    /**
     * This is the zoom when the gesture started. onScale multiplies the detector factor by it, and
     * onDraw scales the snapshot by current zoom over it.
     */
    private float gestureStartZoom;
    private float focusX;
    private float focusY;
    /**
     * This is the screen point the snapshot is scaled around.
     */
    private float pivotX;
    private float pivotY;
    /**
     * -1 means no previous focus at pinch start.
     */
    private float lastFocusX;
    private float lastFocusY;

    PDFDoc doc;

    ErrorReportListener errorReportListener;
    ThumbAsyncListener thumbAsyncListener;
    RenderingListener renderingListener;

    private boolean controlReady;

    PasswordDialog passwordDialog;

    ToolManager toolManager;

    private boolean freezeTile;

    private int pageViewMode;

    // Presentation mode
    int pagePresentationMode;

    private boolean captureComplete;

    /**
     * Determines if the PDFView control can be interacted with. If the
     * value is false, touch events are ignored.
     */
    private boolean interactionEnabled;

    /**
     * Allow page sliding built into PDFViewCtrl.
     */
    private boolean builtInSliding;
    /** Horizontal page sliding speed. */
    int slidingSpeedX;
    /** Vertical page sliding speed. */
    int slidingSpeedY;

    PageSwipeController pageSwipeController;

    // A user defined object.
    Object customEvent;

    int openState;
    int pageCount;

    // 1 for left to right, -1 for right to left.
    int layoutDirection;

    /**
     * This is true only on API 16 and later with exactly two pointers.
     */
    boolean twoPointerTouch;

    /**
     * It is 0 after destroy, and requestRendering and resume check for that.
     */
    long nativePtr;
    private long renderDataPtr;

    // Canvas and page coordinates of the gesture focus point.
    private float focusCanvasX;
    /**
     * These hold the focus position on the canvas and on its page at gesture start, used to keep
     * the snapshot aligned.
     */
    private float focusCanvasY;
    private float focusPageX;
    private float focusPageY;
    private int focusPage;

    /**
     * This forces onLayout to redo sizing even when the size is unchanged.
     */
    private boolean layoutDirty;

    private double minZoom;
    private double maxZoom;
    private int zoomLimitMode;
    /**
     * This is the zoom of the current view mode; relative zoom limits are multiples of it.
     */
    private double fitZoom;

    /**
     * The page number the user last touched on the screen.
     */
    private int touchPage;

    /** The page point the user last touched on the screen. */
    private float touchPagePtX;
    private float touchPagePtY;

    /**
     * This is set after a pinch so the next onScroll re-reads the page point under the finger.
     */
    private boolean needsPageAnchor;

    boolean findingText;
    boolean findCancelled;
    boolean findTextFailed;
    TextSearchListener textSearchListener;
    DocumentDownloadListener documentDownloadListener;
    PageChangeListener pageChangeListener;
    /** Previous page number, used for page change notifications. */
    int previousPage;
    int currentPageSnapshot;
    int pageChangeState;
    DocumentLoadListener documentLoadListener;
    boolean docLoaded;

    /**
     * This is true only for documents opened by openURL, which closeDoc and destroy then close.
     * Documents from setDoc are left to the caller.
     */
    private boolean ownsDoc;

    Thread findTextThread;

    private Scroller scroller;

    TileCache tileCacheHelper;
    ThumbCache thumbCache;
    RefreshTimer refreshTimer;

    /**
     * This is the view snapshot taken at gesture start, guarded by bitmapLock.
     */
    Bitmap pageBitmap;
    boolean scaling;
    boolean capturing;
    /**
     * When true, the native side owns the scroll position and a fling moves it to the end at once;
     * the view position then animates toward it.
     */
    private boolean nativeScroll;
    /**
     * setDocHelper sets this, and the next onLayout does the first-time setup for the new
     * document.
     */
    private boolean needsInit;

    /**
     * The page current when the last gesture state was saved.
     */
    private int gestureStartPage;
    int bitmapPage;
    private int defaultPageColor;
    private int clientBackgroundColor;
    boolean purging;
    /**
     * This records whether the last docLock used cancel_threads, so docUnlock can restart
     * rendering.
     */
    private boolean docLocked;
    boolean progressiveRendering;
    /**
     * The refresh timer's first delay and period in ms while progressive rendering runs. The
     * defaults are 2000 and 750, kept unless setProgressiveRendering gets positive values.
     */
    int progressiveRenderDelay;
    int progressiveRenderPeriod;
    /**
     * While set, onTouchEvent reports the next ACTION_UP as the end of a scroll.
     */
    boolean pendingToolUp;
    boolean flingActive;
    boolean panPending;
    boolean panCompleted;
    /**
     * This is set while a pinch changes the zoom; onScroll events are then ignored outside the
     * continuous modes.
     */
    boolean scrollLocked;
    /**
     * When set, the next confirmed single tap is dropped and the flag cleared.
     */
    boolean singleTapSuppressed;
    /**
     * While set, RenderBegin starts no refresh timer; the page swipe sets it while it measures a
     * neighbouring page.
     */
    boolean refreshSuspended;

    /**
     * This guards the tile cache between onDraw and gotoPage.
     */
    final Lock tileLock = new ReentrantLock();
    /**
     * This guards pageBitmap between onDraw and purgeMemory.
     */
    final Lock bitmapLock = new ReentrantLock();

    /**
     * This is the control size in pixels, set in onLayout.
     */
    int canvasWidth = 0;
    int canvasHeight = 0;
    /**
     * This is the native tiling region size, used as the scroll range and as fling limits.
     */
    int viewCanvasWidth = 0;
    int viewCanvasHeight = 0;

    /**
     * This serializes setDoc, closeDoc and destroy.
     */
    private final Lock docMutex = new ReentrantLock();
    private GestureDetector gestureDetector =
            new GestureDetector(getContext(), new GestureHandler(this), null, true);
    private ScaleGestureDetector scaleDetector =
            new ScaleGestureDetector(getContext(), new ScaleHandler(this));

    Handler thumbHandler = new ThumbHandler(this);
    OutOfMemoryCallback memoryPurgeHandler = new MemoryPurgeHandler(this);
    private Handler documentLoadedHandler = new DocumentLoadedHandler(this);
    Handler tileUpdateHandler = new TileUpdateHandler(this);
    Handler asyncHandler = new AsyncHandler(this);
    private Handler longPressHandler = new LongPressHandler(this);
    private Handler zoomSettleHandler = new ZoomSettleHandler(this);
    private Handler singleTapHandler = new SingleTapHandler(this);
    private Handler customEventHandler = new CustomEventHandler(this);
    Handler textSearchResultHandler = new TextSearchResultHandler(this);
    Handler downloadEventHandler = new DownloadEventHandler(this);
    Handler thumbLoadedHandler = new ThumbLoadedHandler(this);
    Handler purgeDoneHandler = new PurgeDoneHandler(this);
    Handler textSearchProgressHandler = new TextSearchProgressHandler(this);

    /**
     * Standard constructor.
     *
     * @param context An Android view context -- usually the containing Activity.
     * @param attr Standard view attributes - included in layout XML file.
     */
    public PDFViewCtrl(Context context, AttributeSet attr) {
        super(context, attr);
        initialize();
    }

    /**
     * Standard constructor.
     *
     * @param context An Android view context -- usually the containing Activity.
     * @param attrs Standard view attributes - included in layout XML file.
     * @param defStyle Standard default style.
     */
    public PDFViewCtrl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * @exclude
     * Creates the native data for the view control.
     * @return The native view pointer and the render data pointer.
     */
    private native long[] PDFViewCtrlCreate(RenderCallback handle);

    /** @exclude Cancels all pending thumbnail requests. */
    private static native void CancelAllThumbRequests(long nativePtr);

    /** @exclude Cancels current document search. */
    private static native void CancelFindText(long nativePtr);

    /** @exclude Cancels current document rendering. */
    private static native void CancelRendering(long nativePtr);

    /** @exclude Clears the selection. */
    private static native void ClearSelection(long nativePtr);

    /** @exclude Clears thumb cache. */
    private static native void ClearThumbCache(long nativePtr);

    /** @exclude Closes current native doc. */
    private static native void CloseDoc(long nativePtr);

    /** @exclude Converts a point on the canvas to a point on the page. */
    private static native double[] ConvCanvasPtToPagePt(
            long nativePtr, double x, double y, int pageNum);

    /** @exclude Converts a point on the canvas to a point on the screen. */
    private static native double[] ConvCanvasPtToScreenPt(long nativePtr, double x, double y);

    /** @exclude Converts a point on the page to a point on the canvas. */
    private static native double[] ConvPagePtToCanvasPt(
            long nativePtr, double x, double y, int pageNum);

    /** @exclude Converts a point on the page to a point on the screen. */
    private static native double[] ConvPagePtToScreenPt(
            long nativePtr, double x, double y, int pageNum);

    /** @exclude Converts a point on the screen to a point on the canvas. */
    private static native double[] ConvScreenPtToCanvasPt(long nativePtr, double x, double y);

    /** @exclude Converts a point on the screen to a point on the page. */
    private static native double[] ConvScreenPtToPagePt(
            long nativePtr, double x, double y, int pageNum);

    /** @exclude Deallocates the native view control. */
    private static native void Destroy(long nativePtr);

    /** @exclude Deallocates the native render data. */
    private static native void DestroyRenderData(
            long RenderDataPtr,
            long rasterizerPtr,
            long srcBufPtr,
            long graphicBufPtr,
            long bitmapPtr,
            long callbackPtr);

    /** @exclude */
    native static void DoProgressiveRender(long nativePtr);

    /** @exclude Locks the current native doc. */
    private static native void DocLock(long nativePtr, boolean cancel_threads);

    /** @exclude Locks the current native doc for read access. */
    private static native void DocLockRead(long nativePtr);

    /** @exclude Tries to lock the current native doc. */
    private static native boolean DocTryLock(long nativePtr, int timeout);

    /** @exclude Tries to lock the current native doc for read access. */
    private static native boolean DocTryLockRead(long nativePtr, int timeout);

    /** @exclude Unlocks the current native doc. */
    private static native void DocUnlock(long nativePtr);

    /** @exclude Unlocks the current native doc (read mode). */
    private static native void DocUnlockRead(long nativePtr);

    /** @exclude */
    native static void DownloaderFinishedDownload(long nativePtr, long download);

    /** @exclude */
    private static native boolean DownloaderIsCorrectDoc(long nativePtr, long download);

    /** @exclude */
    native static void DownloaderOpened(long nativePtr, long download);

    /** @exclude */
    native static void DownloaderUpdateOutline(long nativePtr, long download);

    /** @exclude */
    private static native boolean DownloaderUpdatePage(
            long nativePtr, long download, int pageNumber, int session);

    /** @exclude */
    native static void DownloaderUpdateThumb(
            long nativePtr, long download, int pageNumber, int session);

    /** @exclude Executes action. */
    private static native void ExecuteAction(long nativePtr, long action);

    /** @exclude Starts an asynchronous document text search. */
    private static native void FindTextAsync(
            long nativePtr, String pattern, boolean match_case, boolean whole_word,
            boolean search_up, boolean highlight_flag);

    /** @exclude Returns the annotation at the given screen point. */
    private static native long GetAnnotationAt(long nativePtr, int win_x, int win_y);

    /** @exclude */
    private static native double GetCanvasHeight(long nativePtr);

    /** @exclude */
    private static native double GetCanvasWidth(long nativePtr);

    /** @exclude */
    private static native int GetCellPerCol(long nativePtr);

    /** @exclude */
    private static native int GetCellPerRow(long nativePtr);

    /** @exclude */
    private static native int GetCellSideLength(long nativePtr);

    /** @exclude */
    static native int GetCurCanvasId(long nativePtr);

    /** @exclude */
    private static native int GetCurrentPage(long nativePtr);

    /** @exclude */
    private static native long GetDeviceTransform(long nativePtr, int pageNumber);

    /** @exclude */
    static native long GetDoc(long nativePtr);

    /** @exclude */
    static native double GetFindTextProgress(long nativePtr);

    /** @exclude */
    private static native double GetHScrollPos(long nativePtr);

    /** @exclude Returns the link at the given screen point. */
    private static native LinkInfo GetLinkAt(long nativePtr, int win_x, int win_y);

    /** @exclude */
    private static native int GetNextCanvasId(long nativePtr, int canvasId);

    /** @exclude */
    private static native long GetOCGContext(long nativePtr);

    /** @exclude */
    private static native int GetPageNumberFromScreenPt(long nativePtr, double x, double y);

    /** @exclude */
    private static native int GetPagePresentationMode(long nativePtr);

    /**
     * @exclude
     * Returns groups of five numbers (page number, x1, y1, x2, y2) for the pages
     * in the given region.
     */
    private static native double[] GetPageRects(
            long nativePtr, double x1, double y1, double x2, double y2);

    /** @exclude */
    private static native int GetPageRefViewMode(long nativePtr);

    /** @exclude */
    private static native int GetPageViewMode(long nativePtr);

    /** @exclude */
    private static native int GetPagesCount(long nativePtr);

    /** @exclude */
    private static native int GetPrevCanvasId(long nativePtr, int canvasId);

    /** @exclude */
    private static native int GetRotation(long nativePtr);

    /** @exclude */
    private static native long GetSelection(long nativePtr, int pageNum);

    /** @exclude */
    private static native int GetSelectionBeginPage(long nativePtr);

    /** @exclude */
    private static native int GetSelectionEndPage(long nativePtr);

    /** @exclude Requests a thumbnail asynchronously. */
    private static native void GetThumbAsync(long nativePtr, long pageNumber, long renderData);

    /** @exclude */
    private static native int GetTilingRegionHeight(long nativePtr);

    /** @exclude */
    private static native int GetTilingRegionWidth(long nativePtr);

    /** @exclude */
    private static native double GetVScrollPos(long nativePtr);

    /** @exclude */
    private static native int[] GetVisiblePages(long nativePtr);

    /** @exclude */
    private static native double GetZoom(long nativePtr);

    /** @exclude */
    private static native boolean GotoFirstPage(long nativePtr);

    /** @exclude */
    private static native boolean GotoLastPage(long nativePtr);

    /** @exclude */
    private static native boolean GotoNextPage(long nativePtr);

    /** @exclude */
    private static native boolean GotoPreviousPage(long nativePtr);

    /** @exclude */
    private static native boolean HasSelection(long nativePtr);

    /** @exclude */
    private static native boolean HasSelectionOnPage(long nativePtr, int pageNumber);

    /** @exclude */
    private static native boolean IsFinishedRendering(long nativePtr, boolean visible_region_only);

    /** @exclude Scrolls the view control by the given amount of pixels. */
    private static native void OnScroll(
            long nativePtr, int delta_x, int delta_y, boolean render);

    /** @exclude Informs the native view about the size of the control. */
    private static native void OnSize(
            long nativePtr, int width, int height, int canvasWidth, boolean fullScreen);

    /** @exclude Opens a URL. */
    private static native void OpenURL(
            long nativePtr, String url, String user, String password, boolean fullScreen,
            long httpRequestOptionsPtr);

    /** @exclude */
    private static native void PopViewingStates(long nativePtr, boolean restore);

    /** @exclude Purges the memory used by the rendering. */
    private static native void PurgeMemory(long nativePtr);

    /** @exclude */
    static native void PushViewingStates(long nativePtr);

    /** @exclude Initiates the rendering process. */
    private static native void RequestRender(long nativePtr);

    /** @exclude */
    private static native void RotateClockwise(long nativePtr);

    /** @exclude */
    private static native void RotateCounterClockwise(long nativePtr);

    /** @exclude Selects a rectangular area in screen coordinates. */
    private static native boolean Select(
            long nativePtr, double win_x1, double win_y1, double win_x2, double win_y2);

    /** @exclude Selects between two points on the given pages. */
    private static native boolean Select(
            long nativePtr, double start_x, double start_y, int start_page_num, double stop_x,
            double stop_y, int stop_page_num);

    /** @exclude Selects everything in the document. */
    private static native void SelectAll(long nativePtr);

    /** @exclude */
    private static native boolean SelectBySelection(long nativePtr, long sel);

    /** @exclude */
    static native String SelectionGetAsHtml(long sel);

    /** @exclude */
    static native String SelectionGetAsUnicode(long sel);

    /** @exclude */
    static native int SelectionGetPageNum(long sel);

    /** @exclude */
    static native double[] SelectionGetQuads(long sel);

    /** @exclude */
    private static native boolean SelectyByHighlights(long nativePtr, long highlights);

    /** @exclude */
    private static native void SetAntiAliasing(long nativePtr, boolean enabled);

    /** @exclude */
    private static native void SetBackgroundColor(
            long nativePtr, byte red, byte green, byte blue, byte alpha);

    /** @exclude */
    private static native void SetCaching(long nativePtr, boolean enabled);

    /** @exclude */
    private static native boolean SetCurrentPage(long nativePtr, int pageNumber);

    /** @exclude */
    private static native void SetDefaultPageColor(
            long nativePtr, byte red, byte green, byte blue);

    /** @exclude */
    private static native void SetDoc(long nativePtr, long doc);

    /** @exclude */
    private static native void SetDrawAnnotations(long nativePtr, boolean enabled);

    /** @exclude */
    private static native void SetFreezeTile(long nativePtr, boolean freeze);

    /** @exclude */
    private static native void SetGamma(long nativePtr, double gamma);

    /** @exclude */
    private static native void SetHighlightFields(long nativePtr, boolean enabled);

    /** @exclude */
    private static native void SetHorizontalAlign(long nativePtr, int align);

    /** @exclude */
    private static native void SetImageSmoothing(long nativePtr, boolean enabled);

    /** @exclude */
    private static native void SetMemInfo(long nativePtr, double first, double second);

    /** @exclude */
    private static native void SetOCGContext(long nativePtr, long ctx);

    /** @exclude */
    private static native void SetOverprint(long nativePtr, int op_mode);

    /** @exclude */
    private static native void SetPageBorderVisibility(long nativePtr, boolean visible);

    /** @exclude */
    private static native void SetPagePresentationMode(long nativePtr, int pagePresMode);

    /** @exclude */
    private static native void SetPageRefViewMode(long nativePtr, int mode);

    /** @exclude */
    private static native void SetPageSpacing(
            long nativePtr, int left, int top, int right, int bottom);

    /** @exclude */
    private static native void SetPageTransparencyGrid(long nativePtr, boolean grid_on);

    /** @exclude */
    private static native void SetPageViewMode(long nativePtr, int mode);

    /** @exclude */
    private static native void SetPathHinting(long nativePtr, boolean is_enabled);

    /** @exclude */
    private static native void SetRightToLeftLanguage(long nativePtr, boolean rtl);

    /** @exclude */
    private static native void SetTextSelectionMode(long nativePtr, int mode);

    /** @exclude */
    private static native void SetThinLineAdjustment(
            long nativePtr, boolean pixel_grid_fit, boolean stroke_adjust);

    /** @exclude */
    private static native void SetUrlExtraction(long nativePtr, boolean enabled);

    /** @exclude */
    private static native void SetVerticalAlign(long nativePtr, int align);

    /** @exclude */
    private static native void SetViewerCache(long docPtr, int maxCacheSize, boolean onDisk);

    /** @exclude */
    private static native boolean SetZoom(long nativePtr, double zoom, boolean do_anim);

    /** @exclude */
    private static native boolean SetZoom(
            long nativePtr, int ptX, int ptY, double zoom, boolean do_anim);

    /** @exclude */
    private static native void SetupThumbnails(
            long nativePtr,
            boolean use_embedded,
            boolean generate_at_runtime,
            boolean use_disk_cache,
            int thumb_max_side_length,
            long max_abs_cache_size,
            double max_perc_cache_size);

    /** @exclude */
    private static native boolean ShowRect(long nativePtr, int page_num, long rect);

    /** @exclude */
    private static native boolean SmartZoom(long nativePtr, int x, int y);

    /** @exclude */
    private static native void Update(long nativePtr, long rect);

    /** @exclude */
    private static native void Update(long nativePtr, long annot, int page_num);

    /** @exclude */
    private static native void Update(long nativePtr, boolean all);

    /** @exclude */
    private static native void UpdateOCGContext(long nativePtr);

    /** @exclude */
    private static native void UpdatePageLayout(long nativePtr);

    private void initialize() {
        this.controlReady = false;
        this.nativeScroll = true;
        this.scaling = false;
        this.capturing = false;
        this.needsInit = false;
        this.progressiveRendering = true;
        this.progressiveRenderDelay = 2000;
        this.progressiveRenderPeriod = 750;
        this.gestureStartPage = 0;
        this.pendingToolUp = false;
        this.flingActive = false;
        this.panPending = false;
        this.panCompleted = false;
        this.layoutDirty = false;
        this.toolScaling = false;
        this.purging = false;
        // 0 means no gesture snapshot. onDraw draws pageBitmap only when bitmapPage equals the
        // current page.
        this.bitmapPage = 0;
        this.textSearchListener = null;
        this.findingText = false;
        this.findCancelled = false;
        this.findTextFailed = false;
        this.pageChangeListener = null;
        this.previousPage = 1;
        this.currentPageSnapshot = 1;
        this.pageChangeState = PAGE_CHANGE_END;
        this.documentDownloadListener = null;
        this.renderingListener = null;
        this.documentLoadListener = null;
        this.docLoaded = false;

        this.errorReportListener = null;

        this.freezeTile = false;

        this.minZoom = 0.0;
        this.maxZoom = 500000.0;
        this.zoomLimitMode = ZOOM_LIMIT_NONE;
        this.fitZoom = 1.0;

        this.pageViewMode = PAGE_VIEW_FIT_PAGE;
        this.pagePresentationMode = PAGE_PRESENTATION_SINGLE_CONT;

        this.passwordDialog = new PasswordDialog(this, this.getContext());

        // There are two entries: the current canvas and, during a page slide, one adjacent canvas.
        this.drawEntries = new TileCache.TileCacheEntry[2];

        this.deferredTiles = new LinkedList<DeferredTile>();

        // This is an opaque gray. setClientBackgroundColor compares against this field to skip
        // unchanged colors.
        this.clientBackgroundColor = 0xFFBEBEBE;
        this.setBackgroundColor(this.clientBackgroundColor);

        this.defaultPageColor = Color.argb(255, 255, 255, 255);
        this.paint = new Paint();
        this.paint.setColor(this.defaultPageColor);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
        // Bitmap filtering stays off by default and is switched on only while scaled thumbnails
        // are drawn.
        this.paint.setFilterBitmap(false);
        this.doc = null;
        this.ownsDoc = false;

        this.tileCacheHelper = new TileCache();
        this.thumbCache = new ThumbCache();
        this.scroller = new Scroller(this.getContext());
        this.drawMatrix = new Matrix();
        this.slidingMatrix = new Matrix();

        this.srcRect = new android.graphics.Rect();
        this.dstRect = new android.graphics.Rect();

        this.srcRectF = new RectF();
        this.dstRectF = new RectF();

        // The detector's own long press is off; onTouchEvent schedules long presses through
        // longPressHandler.
        this.gestureDetector.setIsLongpressEnabled(false);
        this.interactionEnabled = true;

        this.cancelFlag = false;

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setVerticalScrollBarEnabled(true);
        this.setHorizontalScrollBarEnabled(true);
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setWillNotDraw(false);

        this.builtInSliding = true;

        this.slidingSpeedX = 2000;
        this.slidingSpeedY = 1000;
        this.pageSwipeController = new PageSwipeController(this);
        this.customEvent = null;
        this.openState = 0;
        this.pageCount = 0;

        this.layoutDirection = 1;

        // If native creation throws, the exception is swallowed, nativePtr stays 0 and the
        // settings below are skipped. requestRendering and resume check nativePtr for 0.
        try {
            long[] renderingData = PDFViewCtrlCreate(new RenderCallback(this));

            // Index 0 is the native view and index 1 is the render data freed in destroy.
            this.nativePtr = renderingData[0];
            this.renderDataPtr = renderingData[1];

            setImageSmoothing(false);
            setCaching(false);
            setOverprint(OVERPRINT_OFF);

            setPageViewMode(pageViewMode);
            setPagePresentationMode(pagePresentationMode);

            // Size the rendered content cache from the maximum heap size (in MB)
            long max_memory_mb = Runtime.getRuntime().maxMemory() / 1048576L;
            // Example: a 24 MB heap gives 8 MB (0.35 × 24 = 8.4, truncated), and a 256 MB heap
            // gives 128 MB.
            if (max_memory_mb <= 24) {
                setRenderedContentCacheSize((long) (max_memory_mb * 0.35));
            } else {
                setRenderedContentCacheSize((long) (max_memory_mb * 0.50));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Completes opening a document from a URL once the native side has loaded it.
     */
    void completeOpenURL() throws PDFNetException {
        // The native document is used when none was set from Java; a 0 handle counts as none.
        // Otherwise the known document is re-applied with nativeDocSet true, so SetDoc is not
        // called again.
        if (doc == null) {
            long docPtr = GetDoc(nativePtr);
            setDocHelper(docPtr == 0L ? null : PDFDoc.__Create(docPtr), true);
        } else {
            setDocHelper(doc, true);
        }
        // If there is still no document, opening failed and this throws.
        if (doc == null) {
            throw new PDFNetException("Unknown", 0L, "soldebex.PDF.PDFViewCtrl", "openURL()",
                    "soldebex.PDF.PDFViewCtrl.openURL(): unknow error, missing password?");
        }
        // The page count is cached once the document is set.
        pageCount = getPageCount();
    }

    float getFindTextProgress() {
        return (float) GetFindTextProgress(nativePtr);
    }

    float dpToPx(float dp) {
        return getContext().getResources().getDisplayMetrics().density * dp;
    }

    private int getCurCanvasId() {
        return GetCurCanvasId(nativePtr);
    }

    void pushViewingStates() {
        PushViewingStates(nativePtr);
    }

    void downloaderUpdateOutline(long download) {
        try {
            DownloaderUpdateOutline(nativePtr, download);
        } catch (Exception e) {
        }
    }

    void downloaderUpdateThumb(long download, int pageNumber, int session) {
        try {
            DownloaderUpdateThumb(nativePtr, download, pageNumber, session);
        } catch (Exception e) {
        }
    }

    void downloaderFinishedDownload(long download) {
        try {
            DownloaderFinishedDownload(nativePtr, download);
        } catch (Exception e) {
        }
    }

    void downloaderOpened(long download) {
        try {
            DownloaderOpened(nativePtr, download);
        } catch (Exception e) {
        }
    }

    void doProgressiveRender() {
        DoProgressiveRender(nativePtr);
    }

    /**
     * Limits the zoom according to the current zoom limit mode.
     */
    private double clampZoom(double zoom) {
        // With ZOOM_LIMIT_RELATIVE both limits are multiples of fitZoom. Example: fitZoom 0.5,
        // minZoom 0.8 and maxZoom 4 allow 0.4 to 2.0. A negative bound disables that side, and
        // ZOOM_LIMIT_NONE returns the zoom unchanged.
        if (zoomLimitMode != ZOOM_LIMIT_NONE) {
            double min;
            double max;
            if (zoomLimitMode == ZOOM_LIMIT_RELATIVE) {
                min = fitZoom * minZoom;
                max = maxZoom * fitZoom;
            } else {
                min = minZoom;
                max = maxZoom;
            }
            double clamped = (min >= 0.0 && zoom < min) ? min : zoom;
            zoom = (max >= 0.0 && clamped > max) ? max : clamped;
        }
        return zoom;
    }

    private int getPrevCanvasId(int canvasId) {
        return GetPrevCanvasId(nativePtr, canvasId);
    }

    private int getNextCanvasId(int canvasId) {
        return GetNextCanvasId(nativePtr, canvasId);
    }

    /**
     * Remembers the page and page point under the given screen point, used
     * to keep that point under the finger while scrolling.
     */
    private void updateCurrentPagePoint(float x, float y) {
        touchPage = getPageNumberFromScreenPt(x, y);
        if (touchPage <= 0) {
            touchPage = getCurrentPage();
        }
        double[] pt = convScreenPtToPagePt(x, y, touchPage);
        touchPagePtX = (float) pt[0];
        touchPagePtY = (float) pt[1];
    }

    private void setPageViewModeInternal(int mode, boolean force) {
        // Modes outside 0 to 3 are ignored. force reapplies the same mode, which onDoubleTap uses
        // to reset the zoom.
        if (mode >= 0 && mode <= 3 && (getPageViewMode() != mode || force)) {
            // This re-syncs the native position to the view after an interrupted fling, as in
            // onDown, before the mode changes.
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
                if (nativeScroll && doc != null) {
                    int dx = getScrollX() - getNativeScrollX();
                    int dy = getScrollY() - getNativeScrollY();
                    if (dx != 0 || dy != 0) {
                        scrollBy(dx, dy);
                    }
                }
            }
            SetPageViewMode(nativePtr, mode);
            // While frozen, inside computeZoomForMode, only the native mode changes; Java state,
            // layout and tiling stay as they are.
            if (!freezeTile) {
                this.pageViewMode = mode;
                requestLayout();
                // Under relative limits the fit zoom changes with the mode, so the zoom is clamped
                // again. setZoom updates tiling and scroll itself, hence the early return.
                if (doc != null && zoomLimitMode == ZOOM_LIMIT_RELATIVE) {
                    double zoom = getZoom();
                    fitZoom = computeZoomForMode();
                    double zoom_low_limit = minZoom * fitZoom;
                    double zoom_high_limit = maxZoom * fitZoom;
                    if (zoom < zoom_low_limit) {
                        setZoom(zoom_low_limit);
                        return;
                    }
                    if (zoom > zoom_high_limit) {
                        setZoom(zoom_high_limit);
                        return;
                    }
                }
                updateTilingRegion();
                scrollTo(getNativeScrollX(), getNativeScrollY());
            }
        }
    }

    /**
     * Draws the pages of the given region with their thumbnails, or filled with
     * the default page color where no thumbnail is available.
     */
    private void drawPagePlaceholders(Canvas canvas, int clipX, int clipY, int regionX,
            int regionY, boolean useThumbs) {
        // rects holds five numbers per page: the page number, then x1, y1, x2, y2 in canvas
        // coordinates. Pages are fetched for the region at regionX and regionY but clipped to the
        // view at clipX and clipY.
        double[] rects = getPageRects(regionX, regionY, canvasWidth + regionX,
                canvasHeight + regionY);
        if (rects != null) {
            int count = rects.length / 5;
            for (int i = 0; i < count; i++) {
                int ind = i * 5;
                int page = (int) rects[ind];
                boolean drawn = false;
                if (useThumbs) {
                    Bitmap thumb = getThumbBitmap(page);
                    if (thumb != null) {
                        float thumbWidth = thumb.getWidth();
                        float thumbHeight = thumb.getHeight();
                        float x1 = (float) rects[ind + 1];
                        float y1 = (float) rects[ind + 2];
                        float x2 = (float) rects[ind + 3];
                        float y2 = (float) rects[ind + 4];
                        float rectWidth = x2 - x1;
                        float rectHeight = y2 - y1;
                        float visLeft = Math.max(clipX, x1);
                        float visTop = Math.max(clipY, y1);
                        float visRight = Math.min(canvasWidth + clipX, x2);
                        float visBottom = Math.min(canvasHeight + clipY, y2);
                        // Only the visible part of the thumbnail is mapped. Example: a page
                        // spanning x 0 to 1000, visible from 250, with a 200-pixel-wide thumbnail
                        // uses source x 50 to 200.
                        srcRectF.set((visLeft - x1) / rectWidth * thumbWidth,
                                (visTop - y1) / rectHeight * thumbHeight,
                                thumbWidth * ((visRight - x1) / rectWidth),
                                thumbHeight * ((visBottom - y1) / rectHeight));
                        dstRectF.set(visLeft, visTop, visRight, visBottom);
                        drawMatrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);
                        // Filtering is on only for this scaled draw and off again afterwards, so
                        // tile draws stay unfiltered.
                        paint.setFilterBitmap(true);
                        canvas.drawBitmap(thumb, drawMatrix, paint);
                        paint.setFilterBitmap(false);
                        drawn = true;
                    }
                }
                // Without a thumbnail the page area is filled with paint, which carries the
                // default page color.
                if (!drawn) {
                    canvas.drawRect((float) rects[ind + 1], (float) rects[ind + 2],
                            (float) rects[ind + 3], (float) rects[ind + 4], paint);
                }
            }
        }
    }

    /**
     * Draws the given page rectangles, shifted by the offset, with their thumbnails
     * or filled with the default page color.
     */
    private void drawPagePlaceholders(Canvas canvas, double[] rects, int offsetX, int offsetY,
            boolean useThumbs) {
        int count = rects.length / 5;
        for (int i = 0; i < count; i++) {
            int ind = i * 5;
            int page = (int) rects[ind];
            // Entries with a page number of 0 or less are skipped.
            if (page > 0) {
                boolean drawn = false;
                Bitmap thumb = getThumbBitmap(page);
                if (thumb != null) {
                    float thumbWidth = thumb.getWidth();
                    float thumbHeight = thumb.getHeight();
                    float x1 = (float) rects[ind + 1];
                    float y1 = (float) rects[ind + 2];
                    float x2 = (float) rects[ind + 3];
                    float y2 = (float) rects[ind + 4];
                    float rectWidth = x2 - x1;
                    float rectHeight = y2 - y1;
                    // Clipping is against the view size before the offset is added, because these
                    // rects belong to the adjacent canvas.
                    float visLeft = Math.max(0.0F, x1);
                    float visTop = Math.max(0.0F, y1);
                    float visRight = Math.min(canvasWidth, x2);
                    float visBottom = Math.min(canvasHeight, y2);
                    srcRectF.set((visLeft - x1) / rectWidth * thumbWidth,
                            (visTop - y1) / rectHeight * thumbHeight,
                            thumbWidth * ((visRight - x1) / rectWidth),
                            thumbHeight * ((visBottom - y1) / rectHeight));
                    dstRectF.set(offsetX + visLeft, offsetY + visTop, offsetX + visRight,
                            offsetY + visBottom);
                    drawMatrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);
                    paint.setFilterBitmap(true);
                    canvas.drawBitmap(thumb, drawMatrix, paint);
                    paint.setFilterBitmap(false);
                    drawn = true;
                }
                if (!drawn) {
                    canvas.drawRect((float) offsetX + (float) rects[ind + 1],
                            (float) offsetY + (float) rects[ind + 2],
                            (float) offsetX + (float) rects[ind + 3],
                            (float) offsetY + (float) rects[ind + 4], paint);
                }
            }
        }
    }

    void setDocHelper(PDFDoc inDoc, boolean nativeDocSet) throws PDFNetException {
        // Rendering is cancelled and both caches emptied before the native document changes, so no
        // tile or thumbnail of the old document is drawn.
        cancelRendering();
        tileCacheHelper.clear();
        thumbCache.clear();
        if (Build.VERSION.SDK_INT < 11) {
            System.gc();
        }
        if (!nativeDocSet) {
            try {
                // On failure doc is cleared and the view invalidated before the error is rethrown
                // as PDFNetException.
                SetDoc(nativePtr, inDoc.__GetHandle());
                doc = inDoc;
            } catch (Exception e) {
                doc = null;
                invalidate();
                throw new PDFNetException("", 0L, "PDFViewCtrl.java", "setDocHelper",
                        e.getMessage());
            }
        } else {
            doc = inDoc;
        }
        // Any active tool is closed. The tool manager is told the control is ready only when one
        // is set.
        closeTool();
        if (toolManager != null) {
            controlReady = true;
            toolManager.onControlReady();
        }
        // needsInit and layoutDirty make the next onLayout reset scroll, modes and fitZoom for the
        // new document.
        docLoaded = true;
        needsInit = true;
        layoutDirty = true;
        requestLayout();
    }

    void popViewingStates(boolean restore) {
        PopViewingStates(nativePtr, restore);
    }

    private boolean zoomAtPoint(float x, float y, double zoom) {
        // A snapshot is taken at the point first, so onDraw can show a scaled bitmap until tiles
        // for the new zoom arrive.
        saveGestureState(x, y);
        double zoomClamped = clampZoom(zoom);
        boolean result = SetZoom(nativePtr, (int) focusX, (int) focusY, zoomClamped, false);
        updateTilingRegion();
        scrollTo(getNativeScrollX(), getNativeScrollY());
        return result;
    }

    /**
     * @param direction -2 first page, -1 previous page, 0 the given page,
     * 1 next page, 2 last page.
     */
    private boolean gotoPage(int direction, int pageNumber) {
        try {
            if (doc != null) {
                int oldPage = getCurrentPage();
                // This is read before the move. In non-continuous modes a page turn changes the
                // canvas, so the tiling region and tile cache must be resynced.
                boolean singlePage = !isContinuousPagePresentationMode(pagePresentationMode);
                boolean result;
                switch (direction) {
                    case -2:
                        result = GotoFirstPage(nativePtr);
                        break;
                    case -1:
                        result = GotoPreviousPage(nativePtr);
                        break;
                    case 0:
                        result = SetCurrentPage(nativePtr, pageNumber);
                        break;
                    case 1:
                        result = GotoNextPage(nativePtr);
                        break;
                    case 2:
                        result = GotoLastPage(nativePtr);
                        break;
                    default:
                        result = false;
                        break;
                }
                if (result) {
                    if (!scroller.isFinished()) {
                        scroller.forceFinished(true);
                    }
                    if (singlePage) {
                        viewCanvasWidth = GetTilingRegionWidth(nativePtr);
                        viewCanvasHeight = GetTilingRegionHeight(nativePtr);
                        // While capturing, only the native page changes; the resync, notifications
                        // and scroll are skipped.
                        if (!capturing) {
                            fitZoom = getZoom();
                            // This uses the same lock as onDraw, so a draw never reads a
                            // half-updated cache entry.
                            tileLock.lock();
                            try {
                                syncTileCacheLayout();
                            } finally {
                                tileLock.unlock();
                            }
                            pageChangeState = PAGE_CHANGE_END;
                            // Any pending tile update is replaced by one for the new page.
                            tileUpdateHandler.removeMessages(0);
                            tileUpdateHandler.sendEmptyMessage(0);
                            int newPage = getCurrentPage();
                            if (toolManager != null) {
                                toolManager.onPageTurning(oldPage, newPage);
                            }
                        }
                    }
                    if (!capturing) {
                        scrollTo(getNativeScrollX(), getNativeScrollY());
                        invalidate();
                        return result;
                    }
                }
                return result;
            }
        } catch (Exception e) {
            popViewingStates(false);
        }
        return false;
    }

    boolean downloaderUpdatePage(long download, int pageNumber, int session) {
        boolean result = true;
        try {
            result = DownloaderUpdatePage(nativePtr, download, pageNumber, session);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Draws the control into the given bitmap with the child views (except
     * videos) hidden and without the background.
     */
    private boolean captureToBitmap(Bitmap bitmap) {
        int[] visibilities = null;
        int childCount = getChildCount();
        // Child views other than videos are hidden and the background is removed so only page
        // content reaches the bitmap. Visibilities and background are restored in finally even
        // when drawing fails, and an out-of-memory error returns false.
        if (childCount > 0) {
            visibilities = new int[childCount];
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                visibilities[i] = child.getVisibility();
                if (!(child instanceof VideoView)) {
                    child.setVisibility(View.INVISIBLE);
                }
            }
        }
        Drawable background = getBackground();
        boolean result;
        try {
            if (background != null) {
                setBackgroundDrawable(null);
            }
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            // While capturing is set, onDraw draws cached tiles directly, skips tools and
            // schedules no tile update. captureComplete starts true, and onDraw clears it when
            // tiles are missing.
            capturing = true;
            captureComplete = true;
            draw(canvas);
            capturing = false;
            result = true;
        } catch (Exception e) {
            result = false;
        } catch (OutOfMemoryError e) {
            result = false;
        } finally {
            capturing = false;
            if (background != null) {
                setBackgroundDrawable(background);
            }
            if (childCount > 0 && visibilities != null) {
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    if (!(child instanceof VideoView)) {
                        child.setVisibility(visibilities[i]);
                    }
                }
            }
        }
        return result;
    }

    double[] getPageRects(double x1, double y1, double x2, double y2) {
        return GetPageRects(nativePtr, x1, y1, x2, y2);
    }

    private void updateTilingRegion() {
        viewCanvasWidth = GetTilingRegionWidth(nativePtr);
        viewCanvasHeight = GetTilingRegionHeight(nativePtr);
        tileCacheHelper.updateEntry(GetCurCanvasId(nativePtr), viewCanvasWidth, viewCanvasHeight,
                GetCellSideLength(nativePtr), GetCellPerRow(nativePtr), GetCellPerCol(nativePtr));
    }

    /**
     * Saves the zoom, focus point and a snapshot of the current view at the
     * start of a zoom gesture.
     */
    private void saveGestureState(float x, float y) {
        gestureStartZoom = (float) getZoom();
        pivotX = x;
        pivotY = y;
        focusX = x;
        focusY = y;
        gestureStartPage = getCurrentPage();
        // The canvas and page positions of the focus are kept so onDraw can keep the snapshot
        // aligned while the zoom changes.
        double[] canvasPt = convScreenPtToCanvasPt(focusX, focusY);
        focusCanvasX = (float) canvasPt[0];
        focusCanvasY = (float) canvasPt[1];
        focusPage = getPageNumberFromScreenPt(focusX, focusY);
        double[] pagePt = convScreenPtToPagePt(focusX, focusY, focusPage);
        focusPageX = (float) pagePt[0];
        focusPageY = (float) pagePt[1];
        try {
            // The snapshot bitmap is reused while the view size is unchanged and recreated
            // otherwise.
            if (pageBitmap == null || pageBitmap.getWidth() != canvasWidth
                    || pageBitmap.getHeight() != canvasHeight) {
                if (pageBitmap != null) {
                    pageBitmap.recycle();
                    pageBitmap = null;
                }
                pageBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight,
                        Bitmap.Config.ARGB_8888);
            }
            if (captureToBitmap(pageBitmap)) {
                bitmapPage = gestureStartPage;
                // An incomplete capture is discarded, and bitmapPage 0 keeps onDraw from drawing
                // it.
                if (!captureComplete) {
                    pageBitmap.recycle();
                    pageBitmap = null;
                    bitmapPage = 0;
                }
            } else {
                // A failed capture or an out-of-memory error triggers the purge handler instead of
                // propagating.
                memoryPurgeHandler.onOutOfMemory();
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            memoryPurgeHandler.onOutOfMemory();
        }
    }

    private void setFreezeTile(boolean freeze) {
        this.freezeTile = freeze;
        SetFreezeTile(nativePtr, freeze);
    }

    /**
     * Returns the zoom the current page view mode would use, without changing
     * the current view.
     */
    private double computeZoomForMode() {
        getZoom();
        try {
            // Freezing keeps setPageViewModeInternal and setPagePresentationMode from updating
            // layout, tiling and scroll. The viewing state is pushed here and restored in finally,
            // so only the zoom the mode would produce is observed, even if reading it throws.
            setFreezeTile(true);
            PushViewingStates(nativePtr);
            SetPageViewMode(nativePtr, pageViewMode);
            return getZoom();
        } finally {
            setFreezeTile(false);
            popViewingStates(true);
        }
    }

    private Bitmap getThumbBitmap(int page) {
        // It returns null when the page has no cached thumbnail.
        ThumbCacheEntry entry = thumbCache.get(page);
        return entry != null ? entry.bitmap : null;
    }

    private void cancelPendingMessages() {
        // This covers every handler, including the swipe animation.
        thumbHandler.removeCallbacksAndMessages(null);
        tileUpdateHandler.removeCallbacksAndMessages(null);
        zoomSettleHandler.removeCallbacksAndMessages(null);
        longPressHandler.removeCallbacksAndMessages(null);
        pageSwipeController.flingHandler.removeCallbacksAndMessages(null);
        asyncHandler.removeCallbacksAndMessages(null);
        singleTapHandler.removeCallbacksAndMessages(null);
        customEventHandler.removeCallbacksAndMessages(null);
        textSearchProgressHandler.removeCallbacksAndMessages(null);
        textSearchResultHandler.removeCallbacksAndMessages(null);
        downloadEventHandler.removeCallbacksAndMessages(null);
        documentLoadedHandler.removeCallbacksAndMessages(null);
        thumbLoadedHandler.removeCallbacksAndMessages(null);
        purgeDoneHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Makes the tile cache entry of the current canvas match the native tiling
     * region, and requests a layout if the cell grid changed.
     */
    final void syncTileCacheLayout() {
        int canvasId = GetCurCanvasId(nativePtr);
        TileCache.TileCacheEntry entry = tileCacheHelper.getEntry(canvasId);
        int cellSideLength = GetCellSideLength(nativePtr);
        int cellsPerRow = GetCellPerRow(nativePtr);
        int cellsPerColumn = GetCellPerCol(nativePtr);
        // The expected grid is the region size over the cell size, rounded up: 1000 pixels with
        // 256-pixel cells gives 4 columns. A mismatch with the native grid forces a relayout.
        int cols = (int) Math.ceil((double) viewCanvasWidth / cellSideLength);
        int rows = (int) Math.ceil((double) viewCanvasHeight / cellSideLength);
        if (cols != cellsPerRow || rows != cellsPerColumn) {
            layoutDirty = true;
            requestLayout();
        }
        // The entry is rewritten only when a value differs. Callers hold tileLock, as gotoPage
        // does.
        if (entry == null || entry.width != viewCanvasWidth || entry.height != viewCanvasHeight
                || entry.cellSideLength != cellSideLength || entry.cellsPerRow != cellsPerRow
                || entry.cellsPerColumn != cellsPerColumn) {
            tileCacheHelper.updateEntry(canvasId, viewCanvasWidth, viewCanvasHeight,
                    cellSideLength, cellsPerRow, cellsPerColumn);
        }
    }

    final boolean isDownloadForCurrentDoc(long download) {
        boolean result = false;
        try {
            result = DownloaderIsCorrectDoc(nativePtr, download);
        } catch (Exception e) {
        }
        return result;
    }

    final int getNativeScrollX() {
        // This rounds to the nearest pixel for non-negative positions: 12.5 gives 13 and 12.4
        // gives 12.
        return (int) (GetHScrollPos(nativePtr) + 0.5);
    }

    final int getNativeScrollY() {
        return (int) (GetVScrollPos(nativePtr) + 0.5);
    }

    /**
     * Sets up the viewer cache of the given document.
     */
    public static void setViewerCache(SDFDoc doc, int maxCacheSize, boolean onDisk) {
        SetViewerCache(doc.__GetHandle(), maxCacheSize, onDisk);
    }

    /**
     * Cancels all pending thumbnail requests.
     */
    public void cancelAllThumbRequests() {
        CancelAllThumbRequests(nativePtr);
    }

    /**
     * Cancels the current document text search.
     */
    public void cancelFindText() {
        synchronized (this) {
            // This object's monitor is held for the whole wait, so findText's synchronized blocks
            // wait too. The loop spins until the search thread has ended.
            if (findingText) {
                findingText = false;
                if (findTextThread != null) {
                    while (findTextThread.isAlive()) {
                    }
                }
                // Queued progress messages are removed before the native search is cancelled.
                textSearchProgressHandler.removeMessages(0);
                CancelFindText(nativePtr);
                findCancelled = true;
            }
        }
    }

    /**
     * Cancels the current rendering.
     */
    public void cancelRendering() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        CancelRendering(nativePtr);
    }

    /**
     * Clears the selection.
     */
    public void clearSelection() {
        ClearSelection(nativePtr);
    }

    /**
     * Clears the thumbnail cache.
     */
    public void clearThumbCache() {
        ClearThumbCache(nativePtr);
    }

    /**
     * Closes the current document.
     */
    public void closeDoc() {
        // Nothing happens without a document. docMutex serializes this with setDoc and destroy.
        docMutex.lock();
        try {
            if (doc != null) {
                pause();
                tileCacheHelper.clear();
                thumbCache.clear();
                CloseDoc(nativePtr);
                // Only documents opened by openURL are closed here.
                if (ownsDoc) {
                    try {
                        doc.close();
                    } catch (PDFNetException ex) {
                        ex.printStackTrace();
                    }
                }
                doc = null;
                // The control is paused again after the document is gone, so messages queued
                // during the close are dropped.
                pause();
                layoutDirty = true;
                requestLayout();
                if (Build.VERSION.SDK_INT < 11) {
                    System.gc();
                }
            }
        } finally {
            docMutex.unlock();
        }
    }

    /**
     * Closes the current tool of the tool manager.
     */
    public void closeTool() {
        if (toolManager != null) {
            toolManager.onClose();
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return viewCanvasWidth;
    }

    @Override
    public void computeScroll() {
        boolean finished = true;
        // Without native scroll the scroller drives scrollBy, which moves the native position as
        // well.
        if (!nativeScroll) {
            if (scroller.computeScrollOffset()) {
                int dx = scroller.getCurrX() - getScrollX();
                int dy = scroller.getCurrY() - getScrollY();
                if (dx != 0 || dy != 0) {
                    scrollBy(dx, dy);
                }
                finished = false;
            }
        } else if (scroller.computeScrollOffset()) {
            super.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            finished = false;
        }
        // onFlingStop fires once, when the scroller finishes after a fling.
        if (flingActive && finished) {
            flingActive = false;
            onFlingStop();
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return viewCanvasHeight;
    }

    public double[] convCanvasPtToPagePt(double x, double y) {
        return ConvCanvasPtToPagePt(nativePtr, x, y, -1);
    }

    public double[] convCanvasPtToPagePt(double x, double y, int pageNum) {
        return ConvCanvasPtToPagePt(nativePtr, x, y, pageNum);
    }

    public double[] convCanvasPtToScreenPt(double x, double y) {
        return ConvCanvasPtToScreenPt(nativePtr, x, y);
    }

    public double[] convPagePtToCanvasPt(double x, double y) {
        return ConvPagePtToCanvasPt(nativePtr, x, y, -1);
    }

    public double[] convPagePtToCanvasPt(double x, double y, int pageNum) {
        return ConvPagePtToCanvasPt(nativePtr, x, y, pageNum);
    }

    public double[] convPagePtToScreenPt(double x, double y, int pageNum) {
        return ConvPagePtToScreenPt(nativePtr, x, y, pageNum);
    }

    public double[] convScreenPtToCanvasPt(double x, double y) {
        return ConvScreenPtToCanvasPt(nativePtr, x, y);
    }

    public double[] convScreenPtToPagePt(double x, double y) {
        return ConvScreenPtToPagePt(nativePtr, x, y, -1);
    }

    public double[] convScreenPtToPagePt(double x, double y, int pageNum) {
        return ConvScreenPtToPagePt(nativePtr, x, y, pageNum);
    }

    /**
     * Destroys the current view control and releases the associated
     * resources.
     */
    public void destroy() {
        // After the first call nativePtr is 0, so further calls, including the one from finalize,
        // do nothing.
        if (nativePtr != 0) {
            docMutex.lock();
            try {
                if (null != passwordDialog && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                }

                pause();

                tileCacheHelper.clear();
                thumbCache.clear();
                if (pageBitmap != null) {
                    pageBitmap.recycle();
                }
                bitmapPage = 0;
                CloseDoc(nativePtr);
                if (ownsDoc && doc != null) {
                    try {
                        doc.close();
                    } catch (PDFNetException ex) {
                        ex.printStackTrace();
                    }
                }
                doc = null;

                this.pause();

                if (nativePtr != 0) {
                    Destroy(nativePtr);
                    nativePtr = 0;
                }
                // Queued messages are cancelled after the native view is gone, and then the render
                // data handle is freed.
                this.cancelPendingMessages();
                if (renderDataPtr != 0) {
                    DestroyRenderData(renderDataPtr, 0, 0, 0, 0, 0);
                    renderDataPtr = 0;
                }

                System.gc();
            } finally {
                docMutex.unlock();
            }
        }
    }

    /** @exclude */
    public void docLock(boolean cancel_threads) {
        try {
            docLocked = cancel_threads;
            DocLock(nativePtr, cancel_threads);
        } catch (Exception e) {
        }
    }

    /** @exclude */
    public void docLockRead() {
        DocLockRead(nativePtr);
    }

    /** @exclude */
    public boolean docTryLock(int timeout_milisecs) {
        return DocTryLock(nativePtr, timeout_milisecs);
    }

    /** @exclude */
    public boolean docTryLockRead(int timeout_milisecs) {
        return DocTryLockRead(nativePtr, timeout_milisecs);
    }

    /** @exclude */
    public void docUnlock() {
        DocUnlock(nativePtr);

        // After a lock taken with cancel_threads, rendering is requested again.
        if (docLocked) {
            docLocked = false;
            requestRendering();
        }
    }

    /** @exclude */
    public void docUnlockRead() {
        DocUnlockRead(nativePtr);
    }

    /**
     * Executes an <code>Action</code> and updates the viewer.
     * @param action An <code>Action</code> to be executed
     */
    public void executeAction(Action action) {

        // The action may move to another page, and setCurrentPage then runs gotoPage's resync for
        // it. The modes are reapplied and fitZoom is taken from the resulting zoom.
        int oldPage = getCurrentPage();
        ExecuteAction(nativePtr, action.__GetHandle());
        int newPage = getCurrentPage();
        if (newPage != oldPage) {
            setCurrentPage(newPage);
        }

        this.setPageViewMode(pageViewMode);
        this.setPagePresentationMode(pagePresentationMode);

        this.fitZoom = this.getZoom();

        this.scrollTo(getNativeScrollX(), getNativeScrollY());
    }

    /**
     * Finalizes the current view control.
     */
    @Override
    protected void finalize() {
        destroy();
    }

    /**
     * Searches the document for the given text string asynchronously. Results
     * are reported to the registered {@link TextSearchListener}.
     * @param search_text Search pattern string.
     */
    public void findText(String search_text, boolean match_case, boolean whole_word,
            boolean search_up, boolean highlight_flag) {
        // Any running search ends first.
        cancelFindText();

        // Without a document the listener gets TEXT_SEARCH_INVALID_INPUT and no search starts.
        if (this.doc == null) {
            if (textSearchListener != null) {
                textSearchListener.onTextSearchEnd(TEXT_SEARCH_INVALID_INPUT);
            }

            return;
        }

        synchronized (this) {
            // findingText is set before the search thread starts.
            findingText = true;
        }

        if (textSearchListener != null) {
            textSearchListener.onTextSearchStart();
        }

        findTextThread = new Thread(new FindTextRunnable(this));
        findTextThread.start();

        try {
            FindTextAsync(nativePtr, search_text, match_case, whole_word, search_up,
                    highlight_flag);
        } catch (Exception e) {
            // The search could not start: it ends at once as an error, through the same handler
            // as a finished search, which also stops the search thread.
            synchronized (this) {
                findTextFailed = true;
            }
            java.util.Vector<Object> result = new java.util.Vector<Object>();
            result.add(false);
            result.add(null);
            textSearchResultHandler.obtainMessage(0, result).sendToTarget();
        }
    }

    /**
     * Returns the annotation at the given screen point, or null if there is no document.
     */
    public Annot getAnnotationAt(int win_x, int win_y) {
        // This returns null only without a document; otherwise it wraps whatever handle the native
        // side returns.
        return doc == null ? null : new Annot(GetAnnotationAt(nativePtr, win_x, win_y), this);
    }

    /**
     * @return The height of the canvas.
     */
    public double getCanvasHeight() {
        return GetCanvasHeight(nativePtr);
    }

    /**
     * @return The width of the canvas.
     */
    public double getCanvasWidth() {
        return GetCanvasWidth(nativePtr);
    }

    /**
     * @return Current page number, or 0 if there is no document.
     */
    public int getCurrentPage() {
        if (doc == null) {
            return 0;
        }
        // During a built-in slide this returns the page the slide is heading to.
        if (builtInSliding && pageSwipeController.scrollStarted) {
            return pageSwipeController.targetPage;
        } else if (
                !scroller.isFinished() && nativeScroll
                        && (isContinuousPagePresentationMode(pagePresentationMode)
                                || isFacingPagePresentationMode(pagePresentationMode))) {
            // While scrolling, use the visible page that covers the largest area
            int scroll_x = this.getScrollX();
            int scroll_y = this.getScrollY();
            double[] rects = this.getPageRects(
                    scroll_x, scroll_y, scroll_x + canvasWidth, scroll_y + canvasHeight);
            if (rects != null) {
                int len = rects.length / 5;

                int curr_page = 0;
                double max = 0.0;
                // The page with the largest visible area wins. Example: visible parts of 400x300
                // and 400x500 pick the second page. It returns 0 if no page rect overlaps the
                // view.
                for (int i = 0; i < len; i++) {
                    int ind = 5 * i;
                    double r_x1 = rects[ind + 1];
                    double r_y1 = rects[ind + 2];
                    double r_x2 = rects[ind + 3];
                    double r_y2 = rects[ind + 4];

                    if (r_x1 < scroll_x) {
                        r_x1 = scroll_x;
                    }
                    if (r_y1 < scroll_y) {
                        r_y1 = scroll_y;
                    }
                    if (r_x2 > scroll_x + canvasWidth) {
                        r_x2 = scroll_x + canvasWidth;
                    }
                    if (r_y2 > scroll_y + canvasHeight) {
                        r_y2 = scroll_y + canvasHeight;
                    }

                    double area = (r_x2 - r_x1) * (r_y2 - r_y1);

                    if (area < 0) {
                        area = -area;
                    }

                    if (area > max) {
                        curr_page = (int) rects[ind];
                        max = area;
                    }
                }

                return curr_page;
            }
        }

        return GetCurrentPage(nativePtr);
    }

    /**
     * @return the device transformation Matrix2D.
     */
    public Matrix2D getDeviceTransform() {
        return Matrix2D.__Create(GetDeviceTransform(nativePtr, -1));
    }

    /**
     * @param pageNumber Page number.
     * @return the device transformation Matrix2D for the given page.
     */
    public Matrix2D getDeviceTransform(int pageNumber) {
        return Matrix2D.__Create(GetDeviceTransform(nativePtr, pageNumber));
    }

    /**
     * @return The current document.
     */
    public PDFDoc getDoc() {
        return doc;
    }

    /**
     * @return The current scroll x.
     */
    public int getHScrollPos() {
        return this.getScrollX();
    }

    /**
     * Returns the link at the given screen point.
     */
    public LinkInfo getLinkAt(int win_x, int win_y) {
        return GetLinkAt(nativePtr, win_x, win_y);
    }

    /**
     * @return Content render OCG context.
     */
    public soldebex.PDF.OCG.Context getOCGContext() {
        return soldebex.PDF.OCG.Context.__Create(GetOCGContext(nativePtr), this);
    }

    /**
     * Returns the total page count.
     */
    public int getPageCount() {
        return GetPagesCount(nativePtr);
    }

    /**
     * Returns the number of the page at the given screen point.
     */
    public int getPageNumberFromScreenPt(double x, double y) {
        return GetPageNumberFromScreenPt(nativePtr, x, y);
    }

    /**
     * @return The current page presentation mode.
     */
    public int getPagePresentationMode() {
        return GetPagePresentationMode(nativePtr);
    }

    /**
     * @return The current page reference mode.
     */
    public int getPageRefViewMode() {
        return GetPageRefViewMode(nativePtr);
    }

    /**
     * @return The page rotation.
     */
    public int getPageRotation() {
        return GetRotation(nativePtr);
    }

    /**
     * @return A copy of the current canvas transformation used while a page is sliding.
     */
    public Matrix getPageSlidingCanvasTransform() {
        Matrix m = new Matrix();
        m.set(slidingMatrix);
        return m;
    }

    /**
     * @return The current page view mode.
     */
    public int getPageViewMode() {
        return GetPageViewMode(nativePtr);
    }

    public boolean getProgressiveRendering() {
        return progressiveRendering;
    }

    public boolean getRightToLeftLanguage() {
        return (layoutDirection <= 0);
    }

    /**
     * @param page_num The page number of the Selection that is being fetched.
     * @return The selection on page with page_num.
     */
    public Selection getSelection(int page_num) {

        long sel = GetSelection(nativePtr, page_num);

        return new Selection(sel, this);
    }

    /**
     * @return the beginning page number of the current selection.
     */
    public int getSelectionBeginPage() {
        return GetSelectionBeginPage(nativePtr);
    }

    /**
     * @return end page number of the current selection.
     */
    public int getSelectionEndPage() {
        return GetSelectionEndPage(nativePtr);
    }

    /**
     * Requests the thumbnail of the given page asynchronously.
     * @param pageNumber
     */
    public void getThumbAsync(int pageNumber) {
        GetThumbAsync(nativePtr, pageNumber, renderDataPtr);
    }

    /**
     * @return the tool manager used on this view control, or null.
     */
    public ToolManager getToolManager() {
        return toolManager;
    }

    /**
     * @return The current scroll y.
     */
    public int getVScrollPos() {
        return this.getScrollY();
    }

    /** @exclude */
    public int getViewCanvasHeight() {
        return this.viewCanvasHeight;
    }

    /** @exclude */
    public int getViewCanvasWidth() {
        return this.viewCanvasWidth;
    }

    /**
     * @return The numbers of the visible pages.
     */
    public int[] getVisiblePages() {
        return GetVisiblePages(nativePtr);
    }

    /**
     * Returns the highest visible page number, or the current page when the native view reports
     * none. In the facing modes this is the last page of the spread, from which the page
     * swipe counts its neighbours.
     */
    int getVisiblePageNumber() {
        int page = 0;
        int[] pages = getVisiblePages();
        if (pages != null) {
            for (int p : pages) {
                if (p > page) {
                    page = p;
                }
            }
        }
        return page > 0 ? page : getCurrentPage();
    }

    /**
     * @return The current zoom ratio.
     */
    public double getZoom() {
        return GetZoom(nativePtr);
    }

    /**
     * Goes to the first page in the doc.
     */
    public boolean gotoFirstPage() {
        return gotoPage(-2, 0);
    }

    /**
     * Goes to the last page in the doc.
     */
    public boolean gotoLastPage() {
        return gotoPage(2, 0);
    }

    /**
     * Goes to the page right after the current page.
     */
    public boolean gotoNextPage() {
        return gotoPage(1, 0);
    }

    /**
     * Goes to the page right before the current page.
     */
    public boolean gotoPreviousPage() {
        return gotoPage(-1, 0);
    }

    /**
     * @exclude
     * Return true if there is a selection.
     */
    public boolean hasSelection() {
        return HasSelection(nativePtr);
    }

    /**
     * @exclude
     * Return true if there is a selection on the given page.
     */
    public boolean hasSelectionOnPage(int pageNumber) {
        return HasSelectionOnPage(nativePtr, pageNumber);
    }

    /**
     * Initializes the standard scrollbars.
     */
    public void initScrollbars(TypedArray attrs) {
        this.initializeScrollbars(attrs);
    }

    /**
     * @return Returns true if provided pagePresentationMode
     * is one of the continuous page presentation modes.
     */
    public boolean isContinuousPagePresentationMode(int pagePresentationMode) {
        return (pagePresentationMode == PAGE_PRESENTATION_SINGLE_CONT
                || pagePresentationMode == PAGE_PRESENTATION_FACING_CONT
                || pagePresentationMode == PAGE_PRESENTATION_FACING_COVER_CONT);
    }

    /**
     * @return Returns true if provided pagePresentationMode
     * is one of the facing page presentation modes.
     */
    public boolean isFacingPagePresentationMode(int pagePresentationMode) {
        return (pagePresentationMode == PAGE_PRESENTATION_FACING
                || pagePresentationMode == PAGE_PRESENTATION_FACING_CONT
                || pagePresentationMode == PAGE_PRESENTATION_FACING_COVER
                || pagePresentationMode == PAGE_PRESENTATION_FACING_COVER_CONT);
    }

    /**
     * @return True if rendering has finished.
     */
    public boolean isFinishedRendering() {
        return IsFinishedRendering(nativePtr, false);
    }

    /**
     * @see #isFinishedRendering()
     */
    public boolean isFinishedRendering(boolean visible_region_only) {
        return IsFinishedRendering(nativePtr, visible_region_only);
    }

    /**
     * @exclude
     */
    @Override
    public boolean isHardwareAccelerated(){
        // The framework method exists only from API 11.
        if(Build.VERSION.SDK_INT >= 11) {
            return super.isHardwareAccelerated();
        } else {
            return false;
        }
    }

    /** @exclude */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (toolManager != null) {
            this.toolManager.onConfigurationChanged(newConfig);
        }
    }

    protected boolean onDoubleTap(MotionEvent e) {
        boolean zoomOnTap = true;
        // A tool that handles the double tap suppresses the zoom.
        if (this.toolManager != null) {
            zoomOnTap = !this.toolManager.onDoubleTap(e);
        }

        if (zoomOnTap && doc != null) {
            this.cancelRendering();

            double old_zoom = this.getZoom();

            double fit_page_zoom = computeZoomForMode();
            // Example: fit zoom 1.0 with current zoom 2.5 returns to the fit zoom. At 1.0 the zoom
            // doubles to 2.0 around the tap, within the limits.
            if (Math.abs(old_zoom - fit_page_zoom) > 0.01f) {
                // When document is zoomed in/out, reset zoom
                // to the zoom of the page view mode
                setPageViewModeInternal(pageViewMode, true);
            } else {
                // Otherwise zoom in on the double tapped position
                double new_zoom = old_zoom * 2;
                new_zoom = clampZoom(new_zoom);

                this.zoomAtPoint(e.getX(), e.getY(), new_zoom);
            }
        }

        // Tools are told the double tap ended in every case, even without a document.
        if (this.toolManager != null) {
            this.toolManager.onDoubleTapEnd(e);
        }

        return true;
    }

    protected boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    protected boolean onDown(MotionEvent e) {
        // A fling in progress has already moved the native position to its end. It is brought back
        // to where the view actually is before the touch math uses it. Example: view scrollY 300
        // with native 900 scrolls by -600.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }

        if (nativeScroll && doc != null) {
            int scrollDx = getScrollX() - getNativeScrollX();
            int scrollDy = getScrollY() - getNativeScrollY();
            if (scrollDx != 0 || scrollDy != 0) {
                scrollBy(scrollDx, scrollDy);
            }
        }

        // The page point under the finger is re-read on every down, so a later onScroll keeps it
        // under the finger.
        needsPageAnchor = false;
        updateCurrentPagePoint(e.getX(), e.getY());

        if (toolManager != null) {
            this.toolManager.onDown(e);
        }

        // Swipe tracking for page sliding starts only in non-continuous modes.
        if(this.doc != null && !this.isContinuousPagePresentationMode(this.pagePresentationMode)) {
            pageSwipeController.startGesture(e, this.slidingSpeedX, this.slidingSpeedY);
        }

        return true;
    }

    /**
     * Handles the drawing of the control.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn without a document, so only the background shows.
        if (this.doc == null) {
            return;
        }

        // tileLock is held while tile cache entries are read. gotoPage takes the same lock to
        // resync the cache.
        this.tileLock.lock();

        boolean locked = true;
        boolean translated = false;

        try {
            boolean tilesMissing = false;
            int scrollX = this.getScrollX();
            int scrollY = this.getScrollY();

            // Each live draw schedules at most one pending tile update. Scaling and capture frames
            // schedule none.
            if (!scaling && !capturing) {
                if (! tileUpdateHandler.hasMessages(0)) {
                    tileUpdateHandler.sendEmptyMessage(0);
                }
            }

            int width = this.viewCanvasWidth;
            int height = this.viewCanvasHeight;
            int curCanvasId = GetCurCanvasId(nativePtr);
            int entryCount = 0;
            TileCache.TileCacheEntry curEntry = tileCacheHelper.getEntry(curCanvasId);
            // Entry 0 is always the current canvas. Entry 1 is the adjacent canvas while a slide
            // is in progress, which is why drawEntries holds two.
            if (curEntry != null) {
                width = curEntry.width;
                drawEntries[entryCount++] = curEntry;
            }

            int clippedLeft = 0;
            double[] offBounds = null;
            int left = scrollX;
            if (pageSwipeController.scrollStarted && pageSwipeController.scrollTranslation != 0) {
                /*
                 * Draw the current canvas shifted by the slide and the adjacent canvas.
                 */
                canvas.save();
                translated = true;

                canvas.translate(pageSwipeController.scrollTranslation, 0);
                slidingMatrix.setTranslate(pageSwipeController.scrollTranslation, 0);

                // left is the scroll position inside the current canvas after the slide offset.
                // Example: scrollX 0 with scrollTranslation 300 gives left -300, which becomes
                // clippedLeft 300 and left 0.
                left = scrollX - pageSwipeController.scrollTranslation;

                if (left < 0) {
                    clippedLeft = -left;
                    left = 0;
                }

                if (left > width) {
                    left = width;
                }

                int offCanvasCount = 0;
                int offCanvasId = 0;
                TileCache.TileCacheEntry offCanvasEntry;

                // Which neighbour slides in depends on the slide direction and on layoutDirection;
                // for right-to-left layout the next and previous roles swap.
                if (pageSwipeController.scrollTranslation < 0) {
                    // Sliding left - the following canvas comes in
                    offBounds = layoutDirection > 0 ? pageSwipeController.nextBounds
                            : pageSwipeController.prevBounds;
                    offCanvasCount = layoutDirection > 0 ? pageSwipeController.nextCount
                            : pageSwipeController.prevCount;
                    offCanvasId = layoutDirection > 0 ? this.getNextCanvasId(curCanvasId)
                            : this.getPrevCanvasId(curCanvasId);
                    if (offCanvasId > 0
                            && (offCanvasEntry = tileCacheHelper.getEntry(offCanvasId)) != null) {
                        drawEntries[entryCount++] = offCanvasEntry;
                    }
                } else if (pageSwipeController.scrollTranslation > 0) {
                    // Sliding right - the preceding canvas comes in
                    offBounds = layoutDirection > 0 ? pageSwipeController.prevBounds
                            : pageSwipeController.nextBounds;
                    offCanvasCount = layoutDirection > 0 ? pageSwipeController.prevCount
                            : pageSwipeController.nextCount;
                    offCanvasId = layoutDirection > 0 ? this.getPrevCanvasId(curCanvasId)
                            : this.getNextCanvasId(curCanvasId);
                    if (offCanvasId > 0
                            && (offCanvasEntry = tileCacheHelper.getEntry(offCanvasId)) != null) {
                        drawEntries[entryCount++] = offCanvasEntry;
                    }
                }
            }

            int offsetX = 0;
            int offsetY = 0;

            // A capture draws plain page fills without thumbnails first, then the cached tiles on
            // top.
            if (capturing) {
                // Just use what is in the tile cache without re-rendering all tiles
                drawPagePlaceholders(canvas, scrollX, scrollY, left, scrollY, false);
            }

            int visibleWidth = this.canvasWidth;
            int visibleHeight = this.canvasHeight;
            int top = scrollY;

            for (int sceneIdx = 0; sceneIdx < entryCount; sceneIdx++) {
                TileCache.TileCacheEntry entry = drawEntries[sceneIdx];

                assert entry != null;

                deferredTiles.clear();

                if (sceneIdx == 0) {
                    // For the current canvas, the visible width is cut at the canvas edge or
                    // reduced by the part the slide hides. Example: canvasWidth 1000 with
                    // clippedLeft 300 gives 700, and the adjacent canvas then gets the remaining
                    // 300.
                    if (left + visibleWidth > width) {
                        visibleWidth = width - left;
                    } else if (left == 0) {
                        visibleWidth -= clippedLeft;
                    }
                } else {
                    assert translated;

                    if (pageSwipeController.scrollTranslation < 0) {
                        // The adjacent canvas fills the strip the current one leaves. When sliding
                        // left it shows its left edge and sits to the right of the current canvas,
                        // separated by minDragDistance rounded. Example: width 1000 and
                        // minDragDistance 20.4 give offsetX 1020.
                        visibleWidth = this.canvasWidth - visibleWidth;
                        left = 0;
                        top = 0;
                        offsetX = width + (int) (pageSwipeController.minDragDistance + 0.5);
                    } else if (pageSwipeController.scrollTranslation > 0) {
                        // When sliding right it shows its rightmost strip and sits to the left of
                        // the current canvas with the same gap.
                        visibleWidth = this.canvasWidth - visibleWidth;
                        left = entry.width - visibleWidth;
                        top = 0;
                        offsetX = -left - visibleWidth
                                - (int) (pageSwipeController.minDragDistance + 0.5);
                    }

                    if (offBounds != null) {
                        drawPagePlaceholders(canvas, offBounds, offsetX, scrollY, true);
                    }
                    // Tiles of the adjacent canvas are shifted down by scrollY because that canvas
                    // is read from top 0.
                    offsetY = scrollY;
                }

                boolean cacheMiss;

                if (!tileCacheHelper.isEmpty()) {
                    int tileSize = entry.cellSideLength;
                    int cellsPerRow = entry.cellsPerRow;

                    // Grid lookup for the visible region. With tileSize 256 and left 600, startCol
                    // is 2 and firstCellX is 88, so the first column draws only 168 pixels of its
                    // tile. rowStartIndex is the flat index of the top-left cell, counted row by
                    // row with cellsPerRow cells per row.
                    int startCol = left / tileSize;
                    int startRow = top / tileSize;
                    int rowStartIndex = startRow * cellsPerRow + startCol;
                    int firstCellX = left - startCol * tileSize;
                    int cellY = top - startRow * tileSize;

                    assert !(firstCellX < 0 || cellY < 0 || firstCellX >= tileSize
                            || cellY >= tileSize);

                    cacheMiss = false;
                    for (int y = 0; y < visibleHeight;) {
                        // Only the first row starts partway into a tile. cellY is reset to 0 after
                        // it, and the last row is cut to what remains of visibleHeight.
                        int cellHeight = tileSize - cellY;

                        if (y + cellHeight > visibleHeight) {
                            cellHeight = visibleHeight - y;
                        }

                        int cellX = firstCellX;
                        int tileIndex = rowStartIndex;
                        for (int x = 0; x < visibleWidth;) {
                            // Columns follow the same rule: the first starts at cellX, later ones
                            // start at 0, and the last stops at visibleWidth.
                            int cellWidth = tileSize - cellX;
                            if (x + cellWidth > visibleWidth) {
                                cellWidth = visibleWidth - x;
                            }

                            TileEntry tileEntry = tileCacheHelper.getTile(entry.canvasId, tileIndex);

                            if (tileEntry != null) {
                                // The placeholders for a capture were drawn before the loop, so
                                // tiles go straight onto the canvas. They are placed relative to
                                // left and top so that the visible region lands at the bitmap
                                // origin.
                                if (capturing) {
                                    srcRect.set(cellX, cellY, cellX + cellWidth, cellY + cellHeight);
                                    int dstLeft = cellX + tileEntry.x - left;
                                    int dstTop = tileEntry.y + cellY - top;
                                    dstRect.set(dstLeft, dstTop, dstLeft + cellWidth,
                                            dstTop + cellHeight);

                                    canvas.drawBitmap(tileEntry.bitmap, srcRect, dstRect, paint);
                                } else {
                                    // In live frames tiles are queued and drawn after the
                                    // placeholders below. Drawing them now would let the
                                    // placeholder fill for a cache miss paint over them.
                                    DeferredTile newEntry = new DeferredTile();

                                    newEntry.bitmap = tileEntry.bitmap;

                                    newEntry.srcLeft = cellX;
                                    newEntry.srcTop = cellY;
                                    newEntry.srcRight = cellX + cellWidth;
                                    newEntry.srcBottom = cellY + cellHeight;

                                    // The destination is in canvas coordinates, shifted by offsetX
                                    // and offsetY when this entry is the adjacent canvas of a
                                    // slide.
                                    newEntry.dstLeft = tileEntry.x + cellX + offsetX;
                                    newEntry.dstTop = tileEntry.y + cellY + offsetY;
                                    newEntry.dstRight = cellX + tileEntry.x + cellWidth + offsetX;
                                    newEntry.dstBottom = tileEntry.y + cellY + cellHeight + offsetY;

                                    deferredTiles.addLast(newEntry);
                                }
                            } else {
                                // Tile is missing, needs to be rendered.
                                cacheMiss = true;
                            }
                            cellX = 0;
                            tileIndex++;
                            x += cellWidth;
                        }
                        rowStartIndex += cellsPerRow;
                        cellY = 0;
                        y += cellHeight;
                    }
                } else {
                    // An empty tile cache counts as a miss for the whole region, so only
                    // placeholders are drawn.
                    cacheMiss = true;
                }

                if (!capturing) {
                    if (cacheMiss) {
                        // The current canvas gets placeholders for its visible region. The
                        // adjacent canvas uses the page bounds from the swipe controller.
                        if (sceneIdx == 0) {
                            drawPagePlaceholders(canvas, scrollX, scrollY, left, scrollY, true);
                        } else if (translated && offBounds != null) {
                            drawPagePlaceholders(canvas, offBounds, offsetX, offsetY, true);
                        }
                    }

                    // Queued tiles are drawn last so they cover the placeholders.
                    ListIterator<DeferredTile> entryIter = deferredTiles.listIterator(0);
                    while (entryIter.hasNext()) {
                        DeferredTile item = entryIter.next();

                        srcRect.set(item.srcLeft, item.srcTop, item.srcRight, item.srcBottom);
                        dstRect.set(item.dstLeft, item.dstTop, item.dstRight, item.dstBottom);

                        canvas.drawBitmap(item.bitmap, srcRect, dstRect, paint);
                    }
                }

                if (cacheMiss) {
                    tilesMissing = true;
                }
            }

            // A capture with missing tiles is marked incomplete, and saveGestureState then
            // discards the snapshot.
            if (capturing && tilesMissing) {
                captureComplete = false;
            }

            if (!capturing) {
                this.bitmapLock.lock();
                // The gesture snapshot is drawn only while it belongs to the current page;
                // bitmapPage is 0 when there is none. bitmapLock keeps purgeMemory from recycling
                // the bitmap during the draw.
                if (pageBitmap != null && bitmapPage == this.getCurrentPage()) {
                    // Draw the snapshot taken at the start of the gesture, scaled to the
                    // current zoom around the focus point.
                    srcRectF.set(0, 0, this.canvasWidth, this.canvasHeight);

                    // The snapshot is mapped from the full view size to a rectangle scaled by
                    // current zoom over start zoom, around the saved pivot. Example: start zoom
                    // 1.0, current zoom 2.0, pivotX 100 and canvasWidth 1000 give a rectangle from
                    // swidth - 200 to swidth + 1800, twice the view width.
                    float rescaleFactor = (float) this.getZoom();
                    float swidth = focusCanvasX * rescaleFactor;
                    float sheight = focusCanvasY * rescaleFactor;

                    float[] deltaScroll = new float[] {
                            0, 0
                    };
                    float curScrollX = this.getScrollX();
                    float curScrollY = this.getScrollY();

                    // When the view is scrolled to or before the content start and the canvas
                    // origin is on screen, the origin's screen offset is added so the snapshot
                    // follows the offset content.
                    if (curScrollX <= 0 || curScrollY <= 0) {
                        double[] originScr = this.convCanvasPtToScreenPt(0, 0);

                        float originX = (float) originScr[0];
                        float originY = (float) originScr[1];

                        if (curScrollX <= 0 && originX > 0) {
                            deltaScroll[0] = originX;
                        }

                        if (curScrollY <= 0 && originY > 0) {
                            deltaScroll[1] = originY;
                        }
                    }

                    swidth += deltaScroll[0];
                    sheight += deltaScroll[1];

                    float ratio = rescaleFactor / gestureStartZoom;

                    float left2 = swidth - pivotX * ratio;
                    float top2 = sheight - pivotY * ratio;
                    float right2 = swidth + (this.canvasWidth - pivotX) * ratio;
                    float bottom2 = sheight + (this.canvasHeight - pivotY) * ratio;

                    float swidthCurrent = 0;
                    float sheightCurrent = 0;

                    // In continuous mode the focus page point can move on the canvas while
                    // zooming. The difference between its saved and current canvas positions,
                    // scaled by the zoom, shifts the snapshot back. Page 1 is excluded by this
                    // test.
                    if (gestureStartPage > 1
                            && this.isContinuousPagePresentationMode(this.pagePresentationMode)) {
                        double[] swidthSheightCurrent = this.convPagePtToCanvasPt(
                                focusPageX, focusPageY, focusPage);

                        swidthCurrent = (focusCanvasX - (float) swidthSheightCurrent[0])
                                * rescaleFactor;
                        sheightCurrent = (focusCanvasY - (float) swidthSheightCurrent[1])
                                * rescaleFactor;
                    }

                    dstRectF.set(left2 - swidthCurrent, top2 - sheightCurrent,
                            right2 - swidthCurrent, bottom2 - sheightCurrent);

                    drawMatrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);

                    try {
                        // During a slide the canvas is translated. The clip keeps the snapshot
                        // inside the current canvas so it does not cover the adjacent one.
                        if (translated) {
                            // Keep the page bitmap off the adjacent canvas
                            canvas.save();
                            canvas.clipRect(0, 0, width, height);
                        }

                        canvas.drawBitmap(pageBitmap, drawMatrix, paint);
                    } finally {
                        if (translated) {
                            canvas.restore();
                        }
                    }
                }

                this.bitmapLock.unlock();
            }

            // The tile lock is released before tool drawing, and locked = false stops the finally
            // block from unlocking it a second time.
            this.tileLock.unlock();
            locked = false;

            // Tools draw only in live frames, not during a pinch or a capture. They receive
            // slidingMatrix so their drawing can follow the slide.
            if (toolManager != null && !this.scaling && !this.capturing) {
                toolManager.onDraw(canvas, slidingMatrix);
            }
        } catch (Exception e) {
            Log.v("PDFNet", e.getMessage());
        } finally {
            // This undoes the canvas.save from the slide branch and resets slidingMatrix, so
            // getPageSlidingCanvasTransform returns identity outside a slide.
            if (translated) {
                canvas.restore();
                slidingMatrix.reset();
            }

            if (locked) {
                this.tileLock.unlock();
            }
        }
    }

    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A started page slide is completed by the swipe controller instead of scrolling.
        if (pageSwipeController.scrollStarted && doc != null) {
            pageSwipeController.onFling(e2, velocityX);
        } else {
            if (this.toolManager == null || !toolManager.onUp(e2, PRIOR_EVENT_FLING)) {
                if (this.doc != null) {
                    int min_x = 0;
                    // The maxima are negative when the content is smaller than the view.
                    int max_x = this.viewCanvasWidth - this.canvasWidth;
                    int min_y = 0;
                    int max_y = this.viewCanvasHeight - this.canvasHeight;

                    float decay = 0.75f;

                    // Horizontal velocity is kept only when it clearly dominates. Example: vx 1000
                    // with vy 800 is below 1200, so the horizontal part is dropped.
                    if (Math.abs(velocityX) < Math.abs(velocityY) * 1.5) {
                        velocityX = 0;
                    }

                    // Both velocities are reduced to 75%.
                    velocityX *= decay;
                    velocityY *= decay;

                    this.scroller.fling(this.getScrollX(), this.getScrollY(), -(int) velocityX,
                            -(int) velocityY, min_x, max_x, min_y, max_y);

                    // With native scroll the native position jumps to the fling end at once, and
                    // computeScroll then animates only the view.
                    if (nativeScroll) {
                        int scrollDeltaX = this.scroller.getFinalX() - this.scroller.getStartX();
                        int scrollDeltaY = this.scroller.getFinalY() - this.scroller.getStartY();
                        PDFViewCtrl.OnScroll(nativePtr, scrollDeltaX, scrollDeltaY, true);
                    }

                    this.invalidate();
                }
            }
        }

        return true;
    }

    protected void onFlingStop() {
        if (toolManager != null) {
            toolManager.onFlingStop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        // The full pass runs when the size changed, when there is no document, on the first layout
        // for a new document, or when layoutDirty is set.
        if (this.canvasWidth != width || this.canvasHeight != height || this.doc == null
                || this.needsInit || layoutDirty) {
            boolean needsRedraw = this.canvasWidth != width || this.canvasHeight != height;
            this.canvasHeight = height;
            this.canvasWidth = width;

            // Zero-sized layouts leave the native side untouched until a real size arrives.
            if (this.doc != null && this.canvasWidth > 0 && this.canvasHeight > 0) {
                this.cancelRendering();

                layoutDirty = false;

                // The native view gets the size before the modes are reapplied, since fitting
                // depends on it.
                OnSize(nativePtr, canvasWidth, canvasHeight, canvasWidth, false);

                // On the first layout after setDoc, the modes are reapplied, scroll returns to the
                // origin, and fitZoom and the page snapshots are taken.
                if (this.needsInit) {
                    this.needsInit = false;
                    needsRedraw = true;

                    this.setPagePresentationMode(pagePresentationMode);
                    this.setPageViewMode(pageViewMode);

                    this.scrollTo(0, 0);

                    this.fitZoom = this.getZoom();
                    this.currentPageSnapshot = this.getCurrentPage();
                    this.previousPage = this.currentPageSnapshot;

                    if (toolManager != null) {
                        toolManager.onSetDoc();
                    }
                }

                // Tiles are dropped only when the size changed or a new document arrived.
                if (needsRedraw) {
                    tileCacheHelper.clear();
                }

                this.updateTilingRegion();
                this.scrollTo(this.getNativeScrollX(), this.getNativeScrollY());
            } else if (this.doc == null) {
                this.viewCanvasWidth = 0;
                this.viewCanvasHeight = 0;
            }

            if (changed) {
                if (doc != null) {
                    // Recompute zoom limits after layout change
                    if (zoomLimitMode == ZOOM_LIMIT_RELATIVE) {
                        // The rendering state is read before cancelRendering, so rendering is
                        // restarted only if it was running.
                        boolean was_rendering = !this.isFinishedRendering();
                        double zoom = getZoom();

                        this.cancelRendering();

                        this.fitZoom = this.computeZoomForMode();

                        double zoom_low_limit = this.minZoom * this.fitZoom;
                        double zoom_high_limit = this.maxZoom * this.fitZoom;

                        if (zoom < zoom_low_limit) {
                            this.setZoom(zoom_low_limit);
                        }

                        if (zoom > zoom_high_limit) {
                            this.setZoom(zoom_high_limit);
                        }

                        if (was_rendering) {
                            this.requestRendering();
                        }
                    }
                }
            }

            // At most one document-loaded message is pending at a time.
            documentLoadedHandler.removeMessages(0);
            documentLoadedHandler.sendEmptyMessage(0);

            // onControlReady runs once, on the first layout that finds a tool manager.
            if (toolManager != null && !controlReady) {
                controlReady = true;
                toolManager.onControlReady();
            }

            if (toolManager != null) {
                toolManager.onLayout(changed, left, top, right, bottom);
            }
        }
    }

    protected void onLongPress(MotionEvent e) {
        if (this.toolManager != null) {
            this.toolManager.onLongPress(e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the measure mode is; GONE children are not measured.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));

        int childCount = this.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View v = this.getChildAt(i);

            if (v.getVisibility() != View.GONE) {
                this.measureChild(v, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    protected boolean onScale(ScaleGestureDetector detector) {
        // A pinch is ignored while a page slide is in progress.
        if (pageSwipeController.scrollStarted) {
            return true;
        }

        if (!toolScaling && doc != null) {
            // Recompute the anchor point on the next scroll
            this.needsPageAnchor = true;

            this.focusX = detector.getFocusX();
            this.focusY = detector.getFocusY();

            if (lastFocusX < 0) {
                lastFocusX = focusX;
            }

            if (lastFocusY < 0) {
                lastFocusY = focusY;
            }

            // The new zoom is the detector factor times gestureStartZoom, clamped. Changes below
            // 0.01 are skipped so small jitter does not cause a zoom change.
            float zoom = detector.getScaleFactor() * gestureStartZoom;

            zoom = (float) clampZoom(zoom);

            if (Math.abs(zoom - this.getZoom()) >= 0.01) {
                this.setZoom((int) (this.focusX + 0.5), (int) (this.focusY + 0.5), zoom);

                // The settle message is pushed back to 1000 ms after each zoom change.
                zoomSettleHandler.removeMessages(0);
                zoomSettleHandler.sendEmptyMessageDelayed(0, 1000);

                this.invalidate();
            }

            // The view scrolls by how far the focus moved since the last event, so two fingers can
            // pan during a pinch. Example: focus moving from 500 to 480 scrolls by 20.
            float deltaX = -this.focusX + lastFocusX;
            float deltaY = -this.focusY + lastFocusY;

            lastFocusX = this.focusX;
            lastFocusY = this.focusY;

            this.scrollBy((int) deltaX, (int) deltaY);
        }

        // This returns true only when a tool consumes the scale event.
        if (this.toolManager == null
                || !this.toolManager.onScale(detector.getFocusX(), detector.getFocusY())) {
            return false;
        }

        return true;
    }

    protected boolean onScaleBegin(ScaleGestureDetector detector) {
        this.needsPageAnchor = false;

        if (pageSwipeController.scrollStarted) {
            return true;
        }

        // The tool manager gets the gesture first. If it takes it, toolScaling keeps onScale and
        // onScaleEnd from zooming the view.
        if (toolManager == null || !toolManager.onScaleBegin(detector.getFocusX(),
                detector.getFocusY())) {
            if (this.doc != null) {
                this.cancelRendering();

                // The snapshot and focus are saved before scaling is set, so the capture draws as
                // a normal frame.
                this.saveGestureState(detector.getFocusX(), detector.getFocusY());

                this.scaling = true;

                // -1 marks that no previous focus exists yet; onScale takes the first focus as its
                // starting point.
                lastFocusX = -1;
                lastFocusY = -1;

                zoomSettleHandler.removeMessages(0);
                zoomSettleHandler.sendEmptyMessageDelayed(0, 1000);
            }
        } else {
            toolScaling = true;
        }

        return true;
    }

    protected void onScaleEnd(ScaleGestureDetector detector) {
        this.scaling = false;

        if (pageSwipeController.scrollStarted) {
            this.scaling = false;
            return;
        }

        // The final zoom is applied now, so the pending settle message is removed first.
        if (!toolScaling && doc != null) {
            this.focusX = detector.getFocusX();
            this.focusY = detector.getFocusY();

            float finalScale = detector.getScaleFactor() * gestureStartZoom;
            finalScale = (float) clampZoom(finalScale);
            zoomSettleHandler.removeMessages(0);
            this.setZoom((int) this.focusX, (int) this.focusY, finalScale);

        }

        if (toolManager != null) {
            toolManager.onScaleEnd(detector.getFocusX(), detector.getFocusY());
        }

        this.invalidate();
    }

    protected boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (toolManager == null || !toolManager.onMove(e1, e2, distanceX, distanceY)) {
            if (doc != null) {
                if (builtInSliding && !this.isContinuousPagePresentationMode(this.pagePresentationMode)) {
                    pageSwipeController.onDrag(e2);
                }

                // After a pinch the anchor is re-read at the current finger position, because the
                // zoom changed the screen-to-page mapping.
                if (needsPageAnchor) {
                    this.updateCurrentPagePoint(e2.getX(), e2.getY());
                    this.needsPageAnchor = false;
                }

                float scroll_to_x = e2.getX();
                float scroll_to_y = e2.getY();

                // Keep the touched page point under the finger
                double[] scroll_to_pt = this.convPagePtToScreenPt(touchPagePtX, touchPagePtY,
                        touchPage);

                // Example: the anchor now sits at screen x 120 with the finger at 100, so
                // scrolling by 20 brings it back under the finger.
                float scroll_x = (float) scroll_to_pt[0];
                float scroll_y = (float) scroll_to_pt[1];

                this.scrollBy((int) (scroll_x - scroll_to_x), (int) (scroll_y - scroll_to_y));
            }
        }

        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (toolManager != null) {
            toolManager.onScrollChanged(l, t, oldl, oldt);
        }
    }

    protected void onShowPress(MotionEvent e) {
        if (toolManager != null) {
            toolManager.onShowPress(e);
        }
    }

    protected boolean onSingleTapConfirmed(MotionEvent e) {
        if (toolManager != null) {
            toolManager.onSingleTapConfirmed(e);
        }

        // The single tap is delivered 200 ms later, or at once if another touch arrives first.
        this.singleTapHandler.sendEmptyMessageDelayed(0, 200);
        return false;
    }

    protected boolean onSingleTapUp(MotionEvent e) {
        if (toolManager != null) {
            toolManager.onSingleTapUp(e);
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /** @exclude */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        // The base class sees the event first; its result is not used.
        super.onTouchEvent(event);

        if (doc != null && interactionEnabled) {
            // Pending single-tap and custom-event messages run synchronously before the new touch
            // is processed, so they are not reordered behind it.
            if (singleTapHandler.hasMessages(0)) {
                singleTapHandler.removeMessages(0);
                singleTapHandler.dispatchMessage(singleTapHandler.obtainMessage(0));
            }

            if (customEventHandler.hasMessages(0)) {
                customEventHandler.removeMessages(0);
                customEventHandler.dispatchMessage(customEventHandler.obtainMessage(0));
            }

            // Track two finger gestures
            if (Build.VERSION.SDK_INT >= 16 && event.getPointerCount() == 2) {
                this.twoPointerTouch = true;
            } else {
                this.twoPointerTouch = false;
            }

            boolean gestureHandled = gestureDetector.onTouchEvent(event);
            longPressHandled = false;
            if (Build.VERSION.SDK_INT >= 19) {
                // Quick scale on API 19 and later is turned off, so the scale detector does not
                // zoom on a double-tap drag.
                scaleDetector.setQuickScaleEnabled(false);
            }
            boolean scaleHandled = scaleDetector.onTouchEvent(event);

            // A long press fires 500 ms after the down time through message 1. An up event or a
            // handled gesture cancels it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                longPressHandler.removeMessages(1);
                lastDownEvent = MotionEvent.obtain(event);
                longPressHandler.sendEmptyMessageAtTime(1, event.getDownTime() + 500);
            } else if (event.getAction() == MotionEvent.ACTION_UP || gestureHandled ||
                    longPressHandled) {
                longPressHandler.removeMessages(1);
            }

            result = gestureHandled | scaleHandled;

            // The up event is tagged with what came before, in this priority: pending tool up as
            // scrolling, completed pan as pinch, double tap, then other.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (pendingToolUp) {
                    MotionEvent up = MotionEvent.obtain(event);

                    if (up != null) {
                        up.setAction(-1);
                    }

                    this.onUp(event, PRIOR_EVENT_SCROLLING);
                    pendingToolUp = false;
                    panPending = false;
                } else if (panPending && panCompleted) {
                    this.onUp(event, PRIOR_EVENT_PINCH);
                    panPending = false;
                } else if (doubleTapPending) {
                    doubleTapPending = false;
                    this.onUp(event, PRIOR_EVENT_DBLTAP);
                } else {
                    this.onUp(event, PRIOR_EVENT_OTHER);
                }
            }
        }

        return result;
    }

    protected boolean onUp(MotionEvent e, int priorEvent) {
        // During a slide, an up without a fling completes the slide at velocity 0.
        if (pageSwipeController.scrollStarted && doc != null) {
            pageSwipeController.onFling(e, 0);
        } else {
            if (this.toolManager != null) {
                this.toolManager.onUp(e, priorEvent);
            }
        }

        return true;
   }

    /**
     * Opens a URL asynchronously and loads it onto the view control. If a
     * {@link DocumentDownloadListener} is registered it gets notified about
     * the download states.
     * @param url URL of the file to be opened
     * @param username User name for authenticating with the web server
     * @param password Password for authenticating with the web server
     * @param httpRequestOptions Object holding HTTP request options, or null.
     */
    public void openURL(String url, String username, String password,
            HTTPRequestOptions httpRequestOptions) {
        // The open state and page count are reset and the previous document closed. The document
        // opened here is owned by the control.
        openState = 0;
        pageCount = 0;
        this.closeDoc();
        this.ownsDoc = true;
        try {
            long optionsPtr = (httpRequestOptions != null)
                    ? httpRequestOptions.dict.__GetHandle() : 0;
            // Null credentials become empty strings, and absent options pass handle 0.
            if (username == null)
                username = "";
            if (password == null)
                password = "";
            OpenURL(nativePtr, url, username, password, true, optionsPtr);
        } catch (Exception e) {
            // A failure to start is reported to the listener as DOWNLOAD_FAILED with zero counts
            // and the message. Nothing is thrown.
            if (documentDownloadListener != null) {
                documentDownloadListener.onDownloadEvent(DOWNLOAD_FAILED, 0, 0, 0, e.getMessage());
            }
        }
    }

    /**
     * Pauses the current view control.
     */
    public void pause() {
        // Thumbnails, rendering, search and tool are stopped first, then all queued messages
        // dropped, so no callback arrives after pausing.
        this.cancelAllThumbRequests();
        this.cancelRendering();

        this.cancelFindText();

        this.closeTool();

        this.cancelPendingMessages();
    }

    /**
     * Posts a user-defined custom event on the main thread.
     * @param obj The user defined custom object.
     */
    public void postCustomEvent(Object obj) {
        // Only the latest object is kept. An earlier event still pending is dropped, not
        // delivered.
        if (customEventHandler.hasMessages(0)) {
            customEventHandler.removeMessages(0);
        }

        customEvent = obj;

        customEventHandler.sendEmptyMessage(0);
    }

    /**
     * Frees the memory allocated for rendering.
     */
    public void purgeMemory() {
        // purging stays true for the whole call.
        purging = true;

        try {
            this.cancelRendering();
            PurgeMemory(nativePtr);

            // This is the same lock onDraw takes before drawing pageBitmap.
            bitmapLock.lock();

            if (pageBitmap != null) {
                pageBitmap.recycle();
                pageBitmap = null;
            }
            bitmapPage = 0;

            bitmapLock.unlock();
        } finally {
            // Garbage collection is requested even when purging fails.
            System.gc();
            purging = false;
        }
    }

    /** @exclude */
    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * Requests rendering of the current view. Rendering happens in a
     * background thread.
     */
    public void requestRendering() {
        if (nativePtr != 0) {
            RequestRender(nativePtr);
        }
    }

    public void resume() {
        if (nativePtr != 0) {
            if (doc != null) {
                requestRendering();
            }
        }
    }

    /**
     * Rotates the document clockwise.
     */
    public void rotateClockwise() {
        RotateClockwise(nativePtr);
    }

    /**
     * Rotates the document counter-clockwise.
     */
    public void rotateCounterClockwise() {
        RotateCounterClockwise(nativePtr);
    }

    /**
     * Scrolls the view control by the given amount of pixels.
     * @param delta_x Number of pixels for hor translation.
     * @param delta_y Number of pixels for ver translation.
     */
    @Override
    public void scrollBy(int delta_x, int delta_y) {
        // The native view owns the scroll position. The view then takes the native result, which
        // can differ from the requested delta. Rendering is requested only when no fling and no
        // pinch is running.
        PDFViewCtrl.OnScroll(nativePtr, delta_x, delta_y, this.scroller.isFinished() && !scaling);
        super.scrollTo(this.getNativeScrollX(), this.getNativeScrollY());
    }

    /**
     * Scrolls the view control to the given position.
     * @param x Position x.
     * @param y Position y.
     */
    @Override
    public void scrollTo(int x, int y) {
        // The target is turned into a delta from the native position. Example: target 500 with the
        // native position at 320 scrolls by 180.
        PDFViewCtrl.OnScroll(nativePtr, -(this.getNativeScrollX() - x),
                -(this.getNativeScrollY() - y), !scaling);
        super.scrollTo(this.getNativeScrollX(), this.getNativeScrollY());
    }

    /**
     * Selects a rectangular area in the screen coordinates.
     * @return True if any text was selected.
     */
    public boolean select(double start_x, double start_y, double stop_x, double stop_y) {
        return PDFViewCtrl.Select(nativePtr, start_x, start_y, stop_x, stop_y);
    }

    /**
     * Selects the text between two points on the given pages.
     * @return True if any text was selected.
     */
    public boolean select(double start_x, double start_y, int start_page_num, double stop_x,
            double stop_y, int stop_page_num) {

        return PDFViewCtrl.Select(nativePtr, start_x, start_y, start_page_num, stop_x, stop_y,
                stop_page_num);
    }

    /**
     * Selects everything on the document.
     */
    public void selectAll() {
        PDFViewCtrl.SelectAll(nativePtr);
    }

    /**
     * Selects the text of the given highlights.
     */
    public boolean selectWithHighlights(Highlights highlights) {

        return PDFViewCtrl.SelectyByHighlights(nativePtr, highlights.handle);
    }

    /**
     * Selects the text of the given selection.
     */
    public boolean selectWithSelection(Selection sel) {
        return PDFViewCtrl.SelectBySelection(nativePtr, sel.handle);
    }

    /**
     * Enables or disables anti aliasing.
     * @param enabled True to enable anti aliasing.
     */
    public void setAntiAliasing(boolean enabled) {
        PDFViewCtrl.SetAntiAliasing(nativePtr, enabled);
        this.update(true);
    }

    /**
     * If set to true, PDFViewCtrl will allow the user to slide pages using
     * swipe gestures.
     *
     * @param enable
     */
    public void setBuiltInPageSlidingEnabled(boolean enable) {
        builtInSliding = enable;
    }

    /**
     * Sets the speed for built-in page sliding.
     *
     * @param speedX Horizontal speed
     * @param speedY Vertical speed
     */
    public void setBuiltInPageSlidingSpeed(int speedX, int speedY) {
        this.slidingSpeedX = speedX;
        this.slidingSpeedY = speedY;
    }

    /**
     * Enables or disables caching.
     */
    public void setCaching(boolean enabled) {
        PDFViewCtrl.SetCaching(nativePtr, enabled);
    }

    /**
     * Sets the background color on the current control.
     * @param r background color value in red.
     * @param g background color value in green.
     * @param b background color value in blue.
     * @param transparent True for a fully transparent background.
     */
    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        // A transparent background keeps the RGB values with alpha 0.
        int newControlBackgroundColor = Color.argb(255, r, g, b);

        if (transparent) {
            newControlBackgroundColor = Color.argb(0, r, g, b);
        }

        // The same color does nothing.
        if (clientBackgroundColor != newControlBackgroundColor) {
            r = Color.red(newControlBackgroundColor);
            g = Color.green(newControlBackgroundColor);
            b = Color.blue(newControlBackgroundColor);
            int alpha = Color.alpha(newControlBackgroundColor);

            // The byte casts keep the low eight bits: 200 becomes -56 as a Java byte.
            PDFViewCtrl.SetBackgroundColor(nativePtr, (byte) r, (byte) g, (byte) b, (byte) alpha);

            clientBackgroundColor = newControlBackgroundColor;
            this.setBackgroundColor(clientBackgroundColor);

            invalidate();
        }
    }

    /**
     * Sets the current page number.
     * @param page_number New current page number.
     */
    public boolean setCurrentPage(int page_number) {
        return gotoPage(0, page_number);
    }

    /**
     * Sets the default page color.
     * @param color color to use
     */
    public void setDefaultPageColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Alpha is forced to 255, so the alpha of the given color is ignored. Changes also go to
        // paint, so placeholders use the new color.
        int newDefaultPageColor = Color.argb(255, r, g, b);

        if (defaultPageColor != newDefaultPageColor) {
            PDFViewCtrl.SetDefaultPageColor(nativePtr, (byte) r, (byte) g, (byte) b);

            defaultPageColor = newDefaultPageColor;
            paint.setColor(defaultPageColor);

            update();
        }
    }

    /**
     * Sets the default page color.
     * @param r color value in red.
     * @param g color value in green.
     * @param b color value in blue.
     */
    public void setDefaultPageColor(int r, int g, int b) {
        this.setDefaultPageColor(Color.argb(255, r, g, b));
    }

    /**
     * Loads a document into the view control. If the document cannot be opened
     * without a password, a password dialog is shown.
     * @param inDoc PDFDoc object to load to the view control.
     */
    public void setDoc(PDFDoc inDoc) throws PDFNetException {
        // Any previous document is closed first. A document set here belongs to the caller and is
        // never closed by this control.
        this.closeDoc();
        this.docMutex.lock();

        try {
            this.ownsDoc = false;
            if (inDoc != null) {
                boolean needsAuth = false;
                try {

                    SecurityHandler security_handler = inDoc.getSecurityHandler();
                    // When the existing security handler refuses the permission checked here, or a
                    // new handler cannot be initialised, the document goes to the password dialog
                    // instead of being set.
                    if (security_handler != null) {
                        if (!security_handler.getPermission(2)) {
                            needsAuth = true;
                        } else {
                            this.setDocHelper(inDoc, false);
                        }
                    } else {
                        boolean result = inDoc.initSecurityHandler();
                        if (!result) {
                            needsAuth = true;
                        }

                        if (!needsAuth) {
                            this.setDocHelper(inDoc, false);
                        }
                    }

                    if (needsAuth) {
                        // ask the user for a password
                        passwordDialog.setDocument(inDoc);
                        passwordDialog.show();
                    }
                } catch (Exception exp) {
                    // Any failure during the checks is rethrown as PDFNetException.
                    throw new PDFNetException("", 0L, "PDFViewCtrl", "setDoc", exp.getMessage());
                }
            }
        } finally {
            this.docMutex.unlock();
        }
    }

    public void setDocumentDownloadListener(DocumentDownloadListener l) {
        documentDownloadListener = l;
    }

    /**
     * Registers a listener for document load events.
     * @see DocumentLoadListener
     */
    public void setDocumentLoadListener(DocumentLoadListener listener) {
        documentLoadListener = listener;
    }

    /**
     * Enables or disables drawing of annotations.
     * @param enabled True to draw annotations.
     */
    public void setDrawAnnotations(boolean enabled) {
        PDFViewCtrl.SetDrawAnnotations(nativePtr, enabled);
        this.update(true);
    }

    /**
     * @exclude
     */
    public void setErrorReportListener(ErrorReportListener listener) {
        errorReportListener = listener;
    }

    /**
     * Sets the gamma value for rendering.
     */
    public void setGamma(double gamma) {
        PDFViewCtrl.SetGamma(nativePtr, gamma);
        this.update(true);
    }

    /**
     * Sets the horizontal scroll position.
     */
    public void setHScrollPos(int x) {
        // setScrollX goes through the scrollTo override, so the native position follows.
        this.setScrollX(x);
    }

    /**
     * Enables or disables highlighting of form fields.
     */
    public void setHighlightFields(boolean enabled) {
        PDFViewCtrl.SetHighlightFields(nativePtr, enabled);
        this.update(true);
    }

    /**
     * Sets horizontal align of page, when page is smaller than canvas.
     */
    public void setHorizontalAlign(int align) {
        PDFViewCtrl.SetHorizontalAlign(nativePtr, align);
    }

    /**
     * Enables or disables image smoothing.
     * @param enabled True to enable image smoothing.
     */
    public void setImageSmoothing(boolean enabled) {
        PDFViewCtrl.SetImageSmoothing(nativePtr, enabled);
        this.update();
    }

    /**
     * Sets whether or not to handle touch events.
     * @param enabled Set to false if the viewer should ignore touch events.
     */
    public void setInteractionEnabled(boolean enabled) {
        this.interactionEnabled = enabled;
    }

    /**
     * Sets the OCG context used for rendering.
     * @param ctx Content render OCG context, or null.
     */
    public void setOCGContext(soldebex.PDF.OCG.Context ctx) {
        // null clears the context by passing handle 0.
        if (ctx == null) {
            SetOCGContext(nativePtr, 0);
        }else {
            SetOCGContext(nativePtr, ctx.__GetHandle());
        }
    }

    /**
     * Sets the overprint simulation mode.
     * @param m Overprint mode.
     */
    public void setOverprint(int m) {
        PDFViewCtrl.SetOverprint(nativePtr, m);
        this.update(true);
    }

    /**
     * Enables or disables page border.
     */
    public void setPageBorderVisibility(boolean visible) {
        PDFViewCtrl.SetPageBorderVisibility(nativePtr, visible);
    }

    /**
     * Registers a listener for page events.
     * @param l Page listener handler.
     * @see PageChangeListener
     */
    public void setPageChangeListener(PageChangeListener l) {
        pageChangeListener = l;
    }

    /**
     * Sets the presentation mode.
     * @param pagePresMode Presentation mode.
     */
    public void setPagePresentationMode(int pagePresMode) {
        // Setting the mode the native view already has does nothing. A mode equal to the field is
        // still sent when the native view has another one, so initialize, executeAction and
        // onLayout's first pass for a new document do reapply it.
        if (pagePresMode == this.pagePresentationMode
                && pagePresMode == GetPagePresentationMode(nativePtr)) {
            return;
        }

        // This re-syncs the native position to the view after an interrupted fling, as in onDown.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);

            if (nativeScroll && doc != null) {
                int dx = this.getScrollX() - this.getNativeScrollX();
                int dy = this.getScrollY() - this.getNativeScrollY();

                if (dx != 0 || dy != 0) {
                    scrollBy(dx, dy);
                }
            }
        }

        this.pagePresentationMode = pagePresMode;

        PDFViewCtrl.SetPagePresentationMode(this.nativePtr, this.pagePresentationMode);

        this.requestLayout();

        // While frozen, clamping, tiling and scroll updates are skipped.
        if (freezeTile) {
            return;
        }

        // Relative limits are clamped again against the new fit zoom. setZoom updates tiling and
        // scroll itself, hence the early returns.
        if (this.doc != null && zoomLimitMode == ZOOM_LIMIT_RELATIVE) {
            double zoom = this.getZoom();

            this.fitZoom = this.computeZoomForMode();

            double zoom_low_limit = this.minZoom * this.fitZoom;
            double zoom_high_limit = this.maxZoom * this.fitZoom;

            if (zoom < zoom_low_limit) {
                this.setZoom(zoom_low_limit);
                return;
            } else if (zoom > zoom_high_limit) {
                this.setZoom(zoom_high_limit);
                return;
            }
        }

        this.updateTilingRegion();
        this.scrollTo(this.getNativeScrollX(), this.getNativeScrollY());
    }

    /**
     * Sets page reference mode.
     * @param page_reference_mode One of the page reference modes (0, 1 or 2).
     * @exclude
     */
    public void setPageRefViewMode(int page_reference_mode) {
        // Values other than 0, 1 and 2 are ignored without error.
        if (page_reference_mode == 0 ||
            page_reference_mode == 1 ||
            page_reference_mode == 2)
        {
            SetPageRefViewMode(nativePtr, page_reference_mode);
        }
    }

    /**
     * Sets the page spacing.
     */
    public void setPageSpacing(int left, int top, int right, int bottom) {
        PDFViewCtrl.SetPageSpacing(nativePtr, left, top, right, bottom);
        this.requestRendering();
    }

    /**
     * Enables or disables the transparency grid.
     * @exclude
     */
    public void setPageTransparencyGrid(boolean grid_on) {
       PDFViewCtrl.SetPageTransparencyGrid(nativePtr, grid_on);
    }

    /**
     * Sets page view mode.
     * @param mode One of the following page view modes:
     * <ul>
     * <li>{@link #PAGE_VIEW_FIT_PAGE}
     * <li>{@link #PAGE_VIEW_FIT_WIDTH}
     * <li>{@link #PAGE_VIEW_FIT_HEIGHT}
     * <li>{@link #PAGE_VIEW_ZOOM}
     * </ul>
     */
    public void setPageViewMode(int mode) {
        this.setPageViewModeInternal(mode, false);
    }

    public void setPathHinting(boolean is_enabled) {
        PDFViewCtrl.SetPathHinting(nativePtr, is_enabled);
        this.update(true);
    }

    /**
     * Enables or disables the progressive rendering mode.
     * @param enabled True to enable the progressive rendered mode.
     */
    public void setProgressiveRendering(boolean enabled) {
        this.progressiveRendering = enabled;
    }

    /**
     * Enables or disables the progressive rendering mode. Non-positive
     * times leave the current values unchanged.
     * @param enabled True to enable the progressive rendered mode.
     * @param delay Milliseconds from render begin to the first progressive refresh.
     * @param period Milliseconds between later refreshes.
     */
    public void setProgressiveRendering(boolean enabled, int delay, int period) {
        this.progressiveRendering = enabled;

        // Disabling leaves the stored times unchanged.
        if (this.progressiveRendering) {
            this.progressiveRenderDelay = (delay > 0) ? delay : this.progressiveRenderDelay;
            this.progressiveRenderPeriod =
                    (period > 0) ? period : this.progressiveRenderPeriod;
        }
    }

    /**
     * Sets the size of the rendered content cache.
     * @param limit Limit in megabytes.
     * @exclude
     */
    public void setRenderedContentCacheSize(long limit) {
        // Megabytes become bytes through two 10-bit shifts: 8 gives 8388608.
        PDFViewCtrl.SetMemInfo(nativePtr, 0, (limit<<10<<10));
    }

    /**
     * Registers a listener for rendering events.
     * @see RenderingListener
     */
    public void setRenderingListener(RenderingListener l) {
        renderingListener = l;
    }

    /**
     * Sets whether pages are laid out right to left.
     */
    public void setRightToLeftLanguage(boolean enabled) {
        // -1 means right to left. The native layout changes only when the direction changes.
        int newDirection = enabled ? -1 : 1;

        if (newDirection != layoutDirection) {
            layoutDirection = newDirection;
            SetRightToLeftLanguage(nativePtr, enabled);
            updatePageLayout();
        }
    }

    /**
     * @see TextSearchListener
     */
    public void setTextSearchListener(TextSearchListener listener) {
        textSearchListener = listener;
    }

    /**
     * Sets the text selection mode.
     * @exclude
     */
    public void setTextSelectionMode(int mode) {
        PDFViewCtrl.SetTextSelectionMode(nativePtr, mode);
    }

    /**
     * Enables / disables special rendering of thin lines.
     * @exclude
     */
    public void setThinLineAdjustment(boolean pixel_grid_fit, boolean stroke_adjust) {
        PDFViewCtrl.SetThinLineAdjustment(nativePtr, pixel_grid_fit, stroke_adjust);
        this.update(true);
    }

    /**
     * @see ThumbAsyncListener
     */
    public void setThumbAsyncListener(ThumbAsyncListener listener) {
        thumbAsyncListener = listener;
    }

    /**
     * Sets the tool manager that receives the input events of this control.
     */
    public void setToolManager(ToolManager m) {
        toolManager = m;
    }

    /**
     * Enables or disables URL extraction.
     */
    public void setUrlExtraction(boolean enabled) {
        PDFViewCtrl.SetUrlExtraction(nativePtr, enabled);
    }

    /**
     * Sets the vertical scroll position.
     */
    public void setVScrollPos(int y) {
        this.setScrollY(y);
    }

    /**
     * Sets vertical align of page, when page is smaller than canvas.
     */
    public void setVerticalAlign(int align) {
        PDFViewCtrl.SetVerticalAlign(nativePtr, align);
    }

    /**
     * Sets the zoom ratio of the current view control.
     * @param zoom Zoom ratio.
     */
    public boolean setZoom(double zoom) {
        // The zoom is clamped to the limits. Tiling and view scroll are re-read afterwards because
        // the zoom changes the canvas size.
        double zoomClamped = clampZoom(zoom);

        boolean result = PDFViewCtrl.SetZoom(nativePtr, zoomClamped, false);

        this.updateTilingRegion();
        this.scrollTo(this.getNativeScrollX(), this.getNativeScrollY());

        return result;
    }

    /**
     * @param zoom Zoom ratio
     * @param do_anim If true, zooms around the center of the control.
     * If false, the method is equivalent to calling setZoom(zoom)
     */
    public boolean setZoom(double zoom, boolean do_anim) {
        if (!do_anim) {
            return this.setZoom(zoom);
        } else {
            // Zooming happens around the view center, for example (540, 960) on a 1080x1920 view,
            // and also takes a gesture snapshot.
            return this.zoomAtPoint(this.canvasWidth / 2.0f, this.canvasHeight / 2.0f, zoom);
        }
    }

    /**
     * Sets the zoom ratio around the given point.
     */
    public boolean setZoom(int ptX, int ptY, double zoom) {

        double zoomClamped = clampZoom(zoom);

        boolean result = PDFViewCtrl.SetZoom(nativePtr, ptX, ptY, zoomClamped, false);

        this.updateTilingRegion();

        this.scrollTo(this.getNativeScrollX(), this.getNativeScrollY());

        return result;
    }

    /**
     * @param do_anim If false, the method is equivalent to calling setZoom(ptX, ptY, zoom)
     */
    public boolean setZoom(int ptX, int ptY, double zoom, boolean do_anim) {
        if (!do_anim) {
            return this.setZoom(ptX, ptY, zoom);
        } else {
            return this.zoomAtPoint(ptX, ptY, zoom);
        }
    }

    /**
     * Sets the minimum and maximum zoom levels.
     * @param mode <code>ZOOM_LIMIT_NONE</code>,
     * <code>ZOOM_LIMIT_ABSOLUTE</code>,
     * <code>ZOOM_LIMIT_RELATIVE</code>.
     */
    public void setZoomLimits(int mode, double min, double max) {
        // An unknown mode keeps the previous mode, but the limits below are still stored and
        // checked against that mode.
        if (mode == ZOOM_LIMIT_ABSOLUTE || mode == ZOOM_LIMIT_NONE || mode == ZOOM_LIMIT_RELATIVE) {
            zoomLimitMode = mode;
        }

        // The limits are kept with min at least 0 and max at least min. Example: min 3 with max 2
        // becomes 3 to 3.
        if (min < 0) {
            min = 0;
        }
        if (min > max) {
            max = min;
        }

        // Relative limits must include 1.0 so the fitting zoom is always allowed. Example: min 2
        // with max 3 becomes 1 to 3.
        if (zoomLimitMode == ZOOM_LIMIT_RELATIVE) {
            if (min > 1.0) {
                min = 1.0;
            }

            if (max < 1.0) {
                max = 1.0;
            }
        }

        minZoom = min;
        maxZoom = max;
    }

    /**
     * Sets up thumbnails settings.
     */
    public void setupThumbnails(boolean use_embedded, boolean generate_at_runtime,
            boolean use_disk_cache, int thumb_max_side_length, long max_abs_cache_size,
            double max_perc_cache_size) {
        // Rendering is stopped and the Java thumbnail cache emptied before the settings change; a
        // thumbnail message follows.
        this.cancelRendering();

        thumbCache.clear();

        SetupThumbnails(
                nativePtr,
                use_embedded,
                generate_at_runtime,
                use_disk_cache,
                thumb_max_side_length,
                max_abs_cache_size,
                max_perc_cache_size);

        this.thumbHandler.sendEmptyMessage(0);
    }

    /**
     * Shows the given rectangle of the given page.
     */
    public boolean showRect(int page_num, Rect rect) {
        // The page is set first, so in non-continuous modes the rectangle is shown on that page's
        // canvas.
        this.setCurrentPage(page_num);
        boolean result = PDFViewCtrl.ShowRect(nativePtr, page_num, rect.handle);
        this.updateTilingRegion();
        this.scrollTo(this.getNativeScrollX(), this.getNativeScrollY());
        return result;
    }

    /**
     * Smart zoom at the given screen point.
     * @return True if a smart zoom was applied.
     */
    public boolean smartZoom(int x, int y) {
        this.cancelRendering();

        boolean result = PDFViewCtrl.SmartZoom(nativePtr, x, y);

        // When no smart zoom applies, rendering cancelled at the start is requested again.
        if (result) {
            this.updateTilingRegion();
            this.scrollTo(this.getNativeScrollX(), this.getNativeScrollY());
        } else {
            this.requestRendering();
        }

        return result;
    }

    /**
     * Updates the rendered content.
     */
    public void update() {
        this.update(false);
    }

    /**
     * Updates the area of the given annotation.
     */
    public void update(Annot annot, int page_num) {
        PDFViewCtrl.Update(nativePtr, annot.handle, page_num);
    }

    /**
     * Updates the given area.
     */
    public void update(Rect r) {
        PDFViewCtrl.Update(nativePtr, r.handle);
    }

    /**
     * Updates the rendered content.
     */
    public void update(boolean all) {
        PDFViewCtrl.Update(nativePtr, all);
    }

    /**
     * Updates the OCG context used for rendering.
     */
    public void updateOCGContext() {
        UpdateOCGContext(nativePtr);
    }

    /**
     * @exclude
     */
    public void updatePageLayout() {
        // Tiling is synced at once, and a full relayout follows.
        UpdatePageLayout(nativePtr);
        this.updateTilingRegion();

        layoutDirty = true;
        requestLayout();
    }

    public void waitForRendering() {
        // The default wait is 1500 ms.
        waitForRendering(1500);
    }

    /**
     * Waits until rendering has finished or the given time has passed, checking
     * every 20 milliseconds.
     *
     * @param ms Milliseconds to wait.
     * @see #isFinishedRendering()
     */
    public void waitForRendering(int ms) {
        // This blocks the calling thread and checks only the visible region. Polling every 20 ms
        // can overrun the limit by up to one interval, and interrupts are swallowed.
        long start = SystemClock.uptimeMillis();

        while (!isFinishedRendering(true)) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }

            if (SystemClock.uptimeMillis() - start >= ms) {
                break;
            }
        }
    }

    /**
     * Receives the page changes of the view control.
     */
    public interface PageChangeListener {
        /**
         * @param old_page The page shown before the change.
         * @param cur_page The page shown now.
         * @param state One of PAGE_CHANGE_BEGIN, PAGE_CHANGE_ONGOING and PAGE_CHANGE_END.
         */
        void onPageChange(int old_page, int cur_page, int state);
    }

    /**
     * Receives the start, progress and end of a text search started by findText.
     */
    public interface TextSearchListener {
        void onTextSearchStart();

        /**
         * @param progress The searched part of the document, in percent.
         */
        void onTextSearchProgress(int progress);

        /**
         * @param result One of the TEXT_SEARCH_* codes.
         */
        void onTextSearchEnd(int result);
    }

    /**
     * Receives the download events of a document opened by openURL.
     */
    public interface DocumentDownloadListener {
        /**
         * @param type One of the DOWNLOAD_* codes.
         * @param page_num The page the event is about, if any.
         * @param page_downloaded The number of pages downloaded so far.
         * @param page_count The page count of the document.
         * @param message The event's text, if any.
         */
        void onDownloadEvent(int type, int page_num, int page_downloaded, int page_count,
                String message);
    }

    /**
     * Receives the completion of a document load.
     */
    public interface DocumentLoadListener {
        void onDocumentLoaded();
    }

    /**
     * Registered with setRenderingListener; the view control calls nothing on it.
     */
    public interface RenderingListener {
    }

    /**
     * Registered with setErrorReportListener; the view control calls nothing on it.
     */
    public interface ErrorReportListener {
    }

    /**
     * Registered with setThumbAsyncListener; the view control calls nothing on it.
     */
    public interface ThumbAsyncListener {
    }
}
