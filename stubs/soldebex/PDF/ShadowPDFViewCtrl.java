// Stand-in for the native PDF renderer behind PDFViewCtrl's native methods, which is outside code
// and is not rebuilt here. It runs under Robolectric: src/test/resources/robolectric.properties
// names this class in its shadows key, so Robolectric answers PDFViewCtrl's natives with the
// methods below; natives left out here answer Robolectric's defaults (nothing, 0, false or null).
//
// Per view it keeps a small consistent state: the document set (a PDFDoc stand-in, which read the
// page count and page sizes from the file), the view size, the current page (1-based, 0 without a
// document), the presentation and view modes, zoom and scroll. From these follow the canvas
// (tiling region), cell grid, page rectangles, visible pages and point conversions. Pages are laid
// out one spread per canvas in the single and facing modes (spreads of 1, of 2, or a cover and
// then 2), and all spreads stacked on one canvas in the continuous modes, each spread centred in
// the canvas, with no spacing. Nothing is rendered: no tiles reach RenderCallback, so the view
// draws its pages as placeholders. Text search ends at once with "not found". OpenURL fetches the
// document through PrivateDownloader, as the engine does (one GET of the whole file, with no
// request headers), and opens its bytes as a file's (the credentials and request options are not
// used); the download events follow through RenderCallback.
package soldebex.PDF;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import soldebex.Common.PDFNetException;
import soldebex.SDF.Obj;
import soldebex.SDF.ObjSet;

@Implements(className = "soldebex.PDF.PDFViewCtrl", isInAndroidSdk = false)
public class ShadowPDFViewCtrl extends ShadowViewGroup {

    private static final int CELL_SIDE = 256;

    private static final Map<Long, ViewState> views = new HashMap<>();
    private static long nextPtr = 1;

    /** The renderer state of one view. */
    private static final class ViewState {
        RenderCallback callback;
        PDFDoc doc;
        int width;
        int height;
        int page;
        int presentationMode = PDFViewCtrl.PAGE_PRESENTATION_SINGLE;
        int viewMode = PDFViewCtrl.PAGE_VIEW_FIT_PAGE;
        int refViewMode;
        int rotation;
        boolean rightToLeft;
        double zoom = 1.0;
        double scrollX;
        double scrollY;
        final Deque<double[]> savedStates = new ArrayDeque<>();

        boolean continuous() {
            return presentationMode == PDFViewCtrl.PAGE_PRESENTATION_SINGLE_CONT
                    || presentationMode == PDFViewCtrl.PAGE_PRESENTATION_FACING_CONT
                    || presentationMode == PDFViewCtrl.PAGE_PRESENTATION_FACING_COVER_CONT;
        }

        int pageCount() {
            return doc == null ? 0 : doc.getPageCount();
        }

        /** The spreads, each the list of its pages in reading order. */
        List<int[]> spreads() {
            List<int[]> spreads = new ArrayList<>();
            int count = pageCount();
            boolean facing = presentationMode >= PDFViewCtrl.PAGE_PRESENTATION_FACING;
            boolean cover = presentationMode >= PDFViewCtrl.PAGE_PRESENTATION_FACING_COVER;
            int p = 1;
            if (cover && count > 0) {
                spreads.add(new int[] {1});
                p = 2;
            }
            for (; p <= count; p += facing ? 2 : 1) {
                spreads.add(facing && p < count ? new int[] {p, p + 1} : new int[] {p});
            }
            return spreads;
        }

        int spreadOf(List<int[]> spreads, int page) {
            for (int i = 0; i < spreads.size(); i++) {
                for (int p : spreads.get(i)) {
                    if (p == page) {
                        return i;
                    }
                }
            }
            return 0;
        }

        /** Width and height in points of a spread laid side by side. */
        double[] spreadSize(int[] spread) {
            double w = 0;
            double h = 0;
            for (int p : spread) {
                double[] size = doc.getPageSize(p);
                w += size[0];
                h = Math.max(h, size[1]);
            }
            return new double[] {w, h};
        }

        /** The spreads on the current canvas: the current one, or all in the continuous modes. */
        List<int[]> canvasSpreads() {
            List<int[]> spreads = spreads();
            if (doc == null || spreads.isEmpty() || continuous()) {
                return spreads;
            }
            List<int[]> one = new ArrayList<>();
            one.add(spreads.get(spreadOf(spreads, page)));
            return one;
        }

        /** Width and height in pixels of the pages on the current canvas at the given zoom. */
        double[] contentSize(double z) {
            double w = 0;
            double h = 0;
            for (int[] spread : canvasSpreads()) {
                double[] size = spreadSize(spread);
                w = Math.max(w, size[0] * z);
                h += size[1] * z;
            }
            return new double[] {w, h};
        }

        int regionWidth() {
            return Math.max(width, (int) Math.ceil(contentSize(zoom)[0]));
        }

        int regionHeight() {
            return Math.max(height, (int) Math.ceil(contentSize(zoom)[1]));
        }

        /** Page rectangles on the current canvas: page, x1, y1, x2, y2 for each page. */
        List<double[]> pageRects() {
            List<double[]> rects = new ArrayList<>();
            if (doc == null) {
                return rects;
            }
            double[] content = contentSize(zoom);
            double regionW = regionWidth();
            double y = (regionHeight() - content[1]) / 2;
            for (int[] spread : canvasSpreads()) {
                double[] size = spreadSize(spread);
                double x = (regionW - size[0] * zoom) / 2;
                for (int i = 0; i < spread.length; i++) {
                    int p = spread[rightToLeft ? spread.length - 1 - i : i];
                    double[] pageSize = doc.getPageSize(p);
                    double top = y + (size[1] - pageSize[1]) * zoom / 2;
                    rects.add(new double[] {p, x, top, x + pageSize[0] * zoom,
                            top + pageSize[1] * zoom});
                    x += pageSize[0] * zoom;
                }
                y += size[1] * zoom;
            }
            return rects;
        }

        double[] rectOf(int p) {
            for (double[] r : pageRects()) {
                if ((int) r[0] == p) {
                    return r;
                }
            }
            return null;
        }

        /** The page whose rectangle holds the canvas point, or 0. */
        int pageAt(double x, double y) {
            for (double[] r : pageRects()) {
                if (x >= r[1] && x < r[3] && y >= r[2] && y < r[4]) {
                    return (int) r[0];
                }
            }
            return 0;
        }

        /**
         * The rectangle of the page; with p <= 0, of the page at the canvas point; failing those,
         * of the current page.
         */
        double[] rectFor(int p, double x, double y) {
            double[] r = p > 0 ? rectOf(p) : null;
            if (r == null && p <= 0) {
                r = rectOf(pageAt(x, y));
            }
            return r != null ? r : rectOf(page);
        }

        /** The zoom that fits the current spread in the view for the view mode. */
        void fit() {
            if (doc == null || width <= 0 || height <= 0
                    || viewMode == PDFViewCtrl.PAGE_VIEW_ZOOM) {
                return;
            }
            List<int[]> spreads = spreads();
            double[] size = spreadSize(spreads.get(spreadOf(spreads, page)));
            double fitWidth = width / size[0];
            double fitHeight = height / size[1];
            if (viewMode == PDFViewCtrl.PAGE_VIEW_FIT_WIDTH) {
                zoom = fitWidth;
            } else if (viewMode == PDFViewCtrl.PAGE_VIEW_FIT_HEIGHT) {
                zoom = fitHeight;
            } else {
                zoom = Math.min(fitWidth, fitHeight);
            }
        }

        void clampScroll() {
            scrollX = Math.max(0, Math.min(scrollX, regionWidth() - width));
            scrollY = Math.max(0, Math.min(scrollY, regionHeight() - height));
        }

        /** Shows the current page: its top in the continuous modes, the canvas origin otherwise. */
        void showPage() {
            fit();
            scrollX = 0;
            scrollY = 0;
            if (continuous()) {
                double[] r = rectOf(page);
                if (r != null) {
                    scrollY = r[2];
                }
            }
            clampScroll();
        }

        /** In the continuous modes the current page follows the scroll: the most visible page. */
        void followScroll() {
            if (!continuous() || doc == null) {
                return;
            }
            double best = 0;
            for (double[] r : pageRects()) {
                double w = Math.min(r[3], scrollX + width) - Math.max(r[1], scrollX);
                double h = Math.min(r[4], scrollY + height) - Math.max(r[2], scrollY);
                if (w > 0 && h > 0 && w * h > best) {
                    best = w * h;
                    page = (int) r[0];
                }
            }
        }

        boolean gotoPage(int p) {
            if (doc == null || p < 1 || p > pageCount() || p == page) {
                return false;
            }
            page = p;
            showPage();
            return true;
        }

        /** Moves by whole spreads: the first page of the spread step spreads away. */
        boolean gotoSpread(int step) {
            List<int[]> spreads = spreads();
            if (doc == null || spreads.isEmpty()) {
                return false;
            }
            int target = step == Integer.MIN_VALUE ? 0
                    : step == Integer.MAX_VALUE ? spreads.size() - 1
                    : spreadOf(spreads, page) + step;
            if (target < 0 || target >= spreads.size()) {
                return false;
            }
            return gotoPage(spreads.get(target)[0]);
        }

        /** Sets the zoom, keeping the canvas content under the screen point where it is. */
        void zoomAt(double x, double y, double z) {
            if (z <= 0) {
                return;
            }
            double[] before = contentSize(zoom);
            double offsetX = Math.max(0, (width - before[0]) / 2);
            double offsetY = Math.max(0, (height - before[1]) / 2);
            double unitX = (scrollX + x - offsetX) / zoom;
            double unitY = (scrollY + y - offsetY) / zoom;
            zoom = z;
            double[] after = contentSize(zoom);
            scrollX = Math.max(0, (width - after[0]) / 2) + unitX * zoom - x;
            scrollY = Math.max(0, (height - after[1]) / 2) + unitY * zoom - y;
            clampScroll();
        }

        int canvasId() {
            if (doc == null || continuous()) {
                return PDFViewCtrl.mContinuousModeCanvasId;
            }
            List<int[]> spreads = spreads();
            return spreadOf(spreads, page) + 1;
        }
    }

    private static ViewState state(long nativePtr) {
        synchronized (views) {
            ViewState v = views.get(nativePtr);
            // A destroyed or never made view answers as an empty one.
            return v != null ? v : new ViewState();
        }
    }

    @Implementation
    protected long[] PDFViewCtrlCreate(RenderCallback handle) {
        ViewState v = new ViewState();
        v.callback = handle;
        synchronized (views) {
            long ptr = nextPtr++;
            views.put(ptr, v);
            return new long[] {ptr, ptr};
        }
    }

    @Implementation
    protected static void Destroy(long nativePtr) {
        synchronized (views) {
            views.remove(nativePtr);
        }
    }

    @Implementation
    protected static void SetDoc(long nativePtr, long doc) {
        PDFDoc d = PDFDoc.__Create(doc);
        if (d == null) {
            throw new IllegalStateException("No open document has handle " + doc);
        }
        ViewState v = state(nativePtr);
        v.doc = d;
        v.page = 1;
        v.savedStates.clear();
        v.showPage();
    }

    @Implementation
    protected static long GetDoc(long nativePtr) {
        PDFDoc d = state(nativePtr).doc;
        return d == null ? 0 : d.__GetHandle();
    }

    @Implementation
    protected static void CloseDoc(long nativePtr) {
        ViewState v = state(nativePtr);
        v.doc = null;
        v.page = 0;
        v.scrollX = 0;
        v.scrollY = 0;
        v.savedStates.clear();
    }

    /**
     * Fetches the document and sets it in the view, then reports it opened, each page downloaded
     * and the download finished, in that order, as the engine's download events. A document that
     * can't be fetched or read fails the call.
     */
    @Implementation
    protected static void OpenURL(long nativePtr, String url, String user, String password,
            boolean fullScreen, long httpRequestOptionsPtr) {
        // As the engine does, the request goes through the view's PrivateDownloader: a downloader
        // dictionary with the url and method in, the options dictionary with the answer out.
        Obj downloader = new ObjSet().createDict();
        downloader.putText("url", url);
        downloader.putText("method", "GET");
        Obj options = new ObjSet().createDict();
        PrivateDownloader.partDownloadRequested(downloader.__GetHandle(), options.__GetHandle());
        // A body is kept only for a 200 or 206 answer.
        Obj body = options.findObj("response_body");
        if (body == null) {
            Obj status = options.findObj("status");
            Obj message = options.findObj("message");
            throw new IllegalStateException("Cannot open " + url + ": "
                    + (status == null ? "" : status.getAsPDFText()) + " "
                    + (message == null ? "" : message.getAsPDFText()));
        }
        PDFDoc d;
        try {
            d = new PDFDoc(body.getAsPDFText().getBytes(StandardCharsets.ISO_8859_1), url);
        } catch (PDFNetException e) {
            throw new IllegalStateException("Cannot open " + url + ": " + e.getMessage(), e);
        }
        SetDoc(nativePtr, d.__GetHandle());
        downloadEvent(nativePtr, 6, d.__GetHandle(), 0);
        for (int p = 1; p <= d.getPageCount(); p++) {
            downloadEvent(nativePtr, PDFViewCtrl.DOWNLOAD_PAGE, d.__GetHandle(), p);
        }
        downloadEvent(nativePtr, PDFViewCtrl.DOWNLOAD_FINISHED, d.__GetHandle(), 0);
    }

    private static void downloadEvent(long nativePtr, int type, long docRef, int page) {
        RenderCallback callback = state(nativePtr).callback;
        try {
            Method event = RenderCallback.class.getDeclaredMethod("PartDownloadedProcCallback",
                    int.class, long.class, int.class, int.class, String.class, PDFViewCtrl.class);
            event.setAccessible(true);
            event.invoke(callback, type, docRef, page, 0, null, callback.viewCtrl);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static boolean DownloaderIsCorrectDoc(long nativePtr, long download) {
        PDFDoc d = state(nativePtr).doc;
        return d != null && d.__GetHandle() == download;
    }

    @Implementation
    protected static void OnSize(long nativePtr, int width, int height, int canvasWidth,
            boolean fullScreen) {
        ViewState v = state(nativePtr);
        v.width = width;
        v.height = height;
        v.fit();
        v.clampScroll();
    }

    @Implementation
    protected static int GetPagesCount(long nativePtr) {
        return state(nativePtr).pageCount();
    }

    @Implementation
    protected static int GetCurrentPage(long nativePtr) {
        return state(nativePtr).page;
    }

    @Implementation
    protected static boolean SetCurrentPage(long nativePtr, int pageNumber) {
        return state(nativePtr).gotoPage(pageNumber);
    }

    @Implementation
    protected static boolean GotoFirstPage(long nativePtr) {
        return state(nativePtr).gotoSpread(Integer.MIN_VALUE);
    }

    @Implementation
    protected static boolean GotoLastPage(long nativePtr) {
        return state(nativePtr).gotoSpread(Integer.MAX_VALUE);
    }

    @Implementation
    protected static boolean GotoNextPage(long nativePtr) {
        return state(nativePtr).gotoSpread(1);
    }

    @Implementation
    protected static boolean GotoPreviousPage(long nativePtr) {
        return state(nativePtr).gotoSpread(-1);
    }

    @Implementation
    protected static void SetPagePresentationMode(long nativePtr, int pagePresMode) {
        ViewState v = state(nativePtr);
        if (pagePresMode >= PDFViewCtrl.PAGE_PRESENTATION_SINGLE
                && pagePresMode <= PDFViewCtrl.PAGE_PRESENTATION_FACING_COVER_CONT) {
            v.presentationMode = pagePresMode;
            v.showPage();
        }
    }

    @Implementation
    protected static int GetPagePresentationMode(long nativePtr) {
        return state(nativePtr).presentationMode;
    }

    @Implementation
    protected static void SetPageViewMode(long nativePtr, int mode) {
        ViewState v = state(nativePtr);
        v.viewMode = mode;
        v.fit();
        v.clampScroll();
    }

    @Implementation
    protected static int GetPageViewMode(long nativePtr) {
        return state(nativePtr).viewMode;
    }

    @Implementation
    protected static void SetPageRefViewMode(long nativePtr, int mode) {
        state(nativePtr).refViewMode = mode;
    }

    @Implementation
    protected static int GetPageRefViewMode(long nativePtr) {
        return state(nativePtr).refViewMode;
    }

    @Implementation
    protected static void SetRightToLeftLanguage(long nativePtr, boolean rtl) {
        state(nativePtr).rightToLeft = rtl;
    }

    @Implementation
    protected static void RotateClockwise(long nativePtr) {
        ViewState v = state(nativePtr);
        v.rotation = (v.rotation + 1) % 4;
    }

    @Implementation
    protected static void RotateCounterClockwise(long nativePtr) {
        ViewState v = state(nativePtr);
        v.rotation = (v.rotation + 3) % 4;
    }

    @Implementation
    protected static int GetRotation(long nativePtr) {
        return state(nativePtr).rotation;
    }

    @Implementation
    protected static double GetZoom(long nativePtr) {
        return state(nativePtr).zoom;
    }

    @Implementation
    protected static boolean SetZoom(long nativePtr, double zoom, boolean do_anim) {
        ViewState v = state(nativePtr);
        v.zoomAt(v.width / 2.0, v.height / 2.0, zoom);
        return true;
    }

    @Implementation
    protected static boolean SetZoom(long nativePtr, int ptX, int ptY, double zoom,
            boolean do_anim) {
        state(nativePtr).zoomAt(ptX, ptY, zoom);
        return true;
    }

    @Implementation
    protected static void OnScroll(long nativePtr, int delta_x, int delta_y, boolean render) {
        ViewState v = state(nativePtr);
        v.scrollX += delta_x;
        v.scrollY += delta_y;
        v.clampScroll();
        v.followScroll();
    }

    @Implementation
    protected static double GetHScrollPos(long nativePtr) {
        return state(nativePtr).scrollX;
    }

    @Implementation
    protected static double GetVScrollPos(long nativePtr) {
        return state(nativePtr).scrollY;
    }

    @Implementation
    protected static int GetTilingRegionWidth(long nativePtr) {
        return state(nativePtr).regionWidth();
    }

    @Implementation
    protected static int GetTilingRegionHeight(long nativePtr) {
        return state(nativePtr).regionHeight();
    }

    @Implementation
    protected static double GetCanvasWidth(long nativePtr) {
        return state(nativePtr).regionWidth();
    }

    @Implementation
    protected static double GetCanvasHeight(long nativePtr) {
        return state(nativePtr).regionHeight();
    }

    @Implementation
    protected static int GetCellSideLength(long nativePtr) {
        return CELL_SIDE;
    }

    @Implementation
    protected static int GetCellPerRow(long nativePtr) {
        return (int) Math.ceil((double) state(nativePtr).regionWidth() / CELL_SIDE);
    }

    @Implementation
    protected static int GetCellPerCol(long nativePtr) {
        return (int) Math.ceil((double) state(nativePtr).regionHeight() / CELL_SIDE);
    }

    @Implementation
    protected static int GetCurCanvasId(long nativePtr) {
        return state(nativePtr).canvasId();
    }

    @Implementation
    protected static int GetNextCanvasId(long nativePtr, int canvasId) {
        ViewState v = state(nativePtr);
        return v.continuous() || canvasId >= v.spreads().size() ? 0 : canvasId + 1;
    }

    @Implementation
    protected static int GetPrevCanvasId(long nativePtr, int canvasId) {
        return state(nativePtr).continuous() || canvasId <= 1 ? 0 : canvasId - 1;
    }

    @Implementation
    protected static double[] GetPageRects(long nativePtr, double x1, double y1, double x2,
            double y2) {
        List<double[]> found = new ArrayList<>();
        for (double[] r : state(nativePtr).pageRects()) {
            if (r[3] > Math.min(x1, x2) && r[1] < Math.max(x1, x2)
                    && r[4] > Math.min(y1, y2) && r[2] < Math.max(y1, y2)) {
                found.add(r);
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        double[] rects = new double[found.size() * 5];
        for (int i = 0; i < found.size(); i++) {
            System.arraycopy(found.get(i), 0, rects, i * 5, 5);
        }
        return rects;
    }

    @Implementation
    protected static int[] GetVisiblePages(long nativePtr) {
        ViewState v = state(nativePtr);
        double[] rects = GetPageRects(nativePtr, v.scrollX, v.scrollY, v.scrollX + v.width,
                v.scrollY + v.height);
        int[] pages = new int[rects == null ? 0 : rects.length / 5];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = (int) rects[i * 5];
        }
        return pages;
    }

    @Implementation
    protected static int GetPageNumberFromScreenPt(long nativePtr, double x, double y) {
        ViewState v = state(nativePtr);
        return v.pageAt(x + v.scrollX, y + v.scrollY);
    }

    @Implementation
    protected static double[] ConvScreenPtToCanvasPt(long nativePtr, double x, double y) {
        ViewState v = state(nativePtr);
        return new double[] {x + v.scrollX, y + v.scrollY};
    }

    @Implementation
    protected static double[] ConvCanvasPtToScreenPt(long nativePtr, double x, double y) {
        ViewState v = state(nativePtr);
        return new double[] {x - v.scrollX, y - v.scrollY};
    }

    /**
     * Page points have their origin at the page's lower left corner, in points, y up; the page is
     * the given one, or with pageNum <= 0 the one at the point, else the current page.
     */
    @Implementation
    protected static double[] ConvCanvasPtToPagePt(long nativePtr, double x, double y,
            int pageNum) {
        ViewState v = state(nativePtr);
        double[] r = v.rectFor(pageNum, x, y);
        if (r == null) {
            return new double[] {x, y};
        }
        return new double[] {(x - r[1]) / v.zoom, (r[4] - y) / v.zoom};
    }

    @Implementation
    protected static double[] ConvPagePtToCanvasPt(long nativePtr, double x, double y,
            int pageNum) {
        ViewState v = state(nativePtr);
        double[] r = v.rectFor(pageNum, -1, -1);
        if (r == null) {
            return new double[] {x, y};
        }
        return new double[] {r[1] + x * v.zoom, r[4] - y * v.zoom};
    }

    @Implementation
    protected static double[] ConvScreenPtToPagePt(long nativePtr, double x, double y,
            int pageNum) {
        ViewState v = state(nativePtr);
        return ConvCanvasPtToPagePt(nativePtr, x + v.scrollX, y + v.scrollY, pageNum);
    }

    @Implementation
    protected static double[] ConvPagePtToScreenPt(long nativePtr, double x, double y,
            int pageNum) {
        ViewState v = state(nativePtr);
        double[] canvas = ConvPagePtToCanvasPt(nativePtr, x, y, pageNum);
        return new double[] {canvas[0] - v.scrollX, canvas[1] - v.scrollY};
    }

    @Implementation
    protected static void PushViewingStates(long nativePtr) {
        ViewState v = state(nativePtr);
        v.savedStates.push(new double[] {v.page, v.zoom, v.scrollX, v.scrollY,
                v.presentationMode, v.viewMode});
    }

    @Implementation
    protected static void PopViewingStates(long nativePtr, boolean restore) {
        ViewState v = state(nativePtr);
        double[] state = v.savedStates.poll();
        if (state != null && restore) {
            v.page = v.doc == null ? 0 : Math.min((int) state[0], v.pageCount());
            v.zoom = state[1];
            v.scrollX = state[2];
            v.scrollY = state[3];
            v.presentationMode = (int) state[4];
            v.viewMode = (int) state[5];
            v.clampScroll();
        }
    }

    @Implementation
    protected static boolean IsFinishedRendering(long nativePtr, boolean visible_region_only) {
        return true;
    }

    @Implementation
    protected static void FindTextAsync(long nativePtr, String pattern, boolean match_case,
            boolean whole_word, boolean search_up, boolean highlight_flag) {
        RenderCallback callback = state(nativePtr).callback;
        if (callback == null) {
            return;
        }
        try {
            Method done = RenderCallback.class.getDeclaredMethod("FindTextProcCallback",
                    boolean.class, long.class);
            done.setAccessible(true);
            done.invoke(callback, false, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
