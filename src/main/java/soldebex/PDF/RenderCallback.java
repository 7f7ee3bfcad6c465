package soldebex.PDF;

import android.os.Message;

import java.util.Vector;

/*
 * Callbacks invoked from native code. Results for the UI are posted to the
 * view control's handlers.
 */
class RenderCallback {
    
    final PDFViewCtrl viewCtrl;

    RenderCallback ( PDFViewCtrl ctrlref){ viewCtrl = ctrlref; }
    
    @SuppressWarnings("unused") // invoked from native code
    private void OnRequestRenderInWorkerThreadCallback(){
        // nothing to do
    }

    @SuppressWarnings("unused") // invoked from native code
    private void RenderBegin(PDFViewCtrl ctrl, boolean background_render){
        // Any running refresh timer is cancelled first, so at most one exists. A new timer starts
        // only when refresh is enabled and not suspended.
        if(viewCtrl.refreshTimer != null){
             viewCtrl.refreshTimer.cancel();
             viewCtrl. refreshTimer = null;
        }
        // start a refresh timer if refreshing is enabled and not suspended
        if(viewCtrl.progressiveRendering && !viewCtrl.refreshSuspended)
             viewCtrl.refreshTimer = new RefreshTimer(viewCtrl, viewCtrl.progressiveRenderDelay, viewCtrl.progressiveRenderPeriod);

        // we want to trigger begin/end cycle only if this is a background worker thread
        if (background_render && viewCtrl.renderingListener != null) {
            // What 0 means here is render begin; RenderEnd sends 1 for render end.
            viewCtrl.asyncHandler.sendEmptyMessage(0);
        }
    }

    @SuppressWarnings("unused") // invoked from native code
    private void RenderEnd(boolean background_render){
        // cancel the refresh timer
        if(viewCtrl.refreshTimer != null){
             viewCtrl.refreshTimer.cancel();
             viewCtrl.refreshTimer = null;
        }

        // we want to trigger begin/end cycle only if this is a background worker thread
        if (background_render && viewCtrl.renderingListener != null) {
            viewCtrl.asyncHandler.sendEmptyMessage(1);
        }
    }

    @SuppressWarnings("unused") // invoked from native code
    private void ErrorReportProcCallback(String msg){
        java.lang.Thread.yield();
        // Results are posted as Messages, so handler code runs on the handler's thread, not the
        // caller's.
        Message p = new Message();
        p.setTarget(viewCtrl.asyncHandler);
        Vector v = new Vector();
        v.add( msg );
        p.obj = v;
        p.sendToTarget();
    }

    @SuppressWarnings("unused") // invoked from native code
    private void ThumbAsyncHandlerProc(int pageNum, boolean result, int[] data, int width, int height){
        java.lang.Thread.yield();
        Message p = new Message();
        p.setTarget(viewCtrl.thumbHandler);
        // When result is false, the Message is built but never sent, so nothing is posted. On
        // success it holds [pageNum, data, width, height].
        if(result){
            Vector v = new Vector();
            v.add(pageNum);
            v.add(data);
            v.add(width);
            v.add(height);
            p.obj = v;
            p.sendToTarget();
        }
    }
    
    @SuppressWarnings("unused") // invoked from native code
    private void CreateTileProc(PDFViewCtrl ctrl, int[] colors, int width, int height, int x, int y, int page_number, long time, boolean calledOnWorkerThread, boolean all_tiles_set, int all_tiles_x_num, boolean all_tiles_adjusted, int all_tiles_x, int all_tiles_y, int all_tiles_tile_size, int all_tiles_y_num, int all_tiles_total_height, int thumb_pageNum){
        
        // Tiles that arrive once the control has no document (closed or destroyed) are dropped
        // before tileLock is taken.
        if(viewCtrl.doc == null)
            return;

        // tileLock guards the tile and thumb caches. It is released in finally on every path,
        // including OutOfMemoryError.
        viewCtrl.tileLock.lock();

        try {
            // A thumb_pageNum of 0 means a page tile; any other value stores a thumbnail for that
            // page.
            if(thumb_pageNum == 0) {
            
                if(all_tiles_adjusted){
                    TileCache.TileCacheEntry entry = viewCtrl.tileCacheHelper.getEntry(page_number);
                    // The entry is replaced only when a layout parameter differs; tiles with an
                    // unchanged layout keep the existing entry.
                    if( entry == null || entry.width != all_tiles_x || entry.height != all_tiles_y || entry.cellSideLength != all_tiles_tile_size || entry.cellsPerRow != all_tiles_y_num || entry.cellsPerColumn != all_tiles_total_height){
                        // overwrite the entry when the all_tiles parameters changed
                        viewCtrl.tileCacheHelper.updateEntry(page_number, all_tiles_x, all_tiles_y, all_tiles_tile_size, all_tiles_y_num, all_tiles_total_height);
                    }
                }

                viewCtrl.tileCacheHelper.addTile(page_number, time, width, height, x, y, colors);

                // When all_tiles_x_num is 0, a redraw is requested. Worker-thread calls first drop
                // the page bitmap under bitmapLock and queue an update. postInvalidate works from
                // any thread.
                if (all_tiles_x_num == 0) {
                    if (calledOnWorkerThread) {
                        viewCtrl.bitmapLock.lock();
                        if (viewCtrl.pageBitmap != null) {
                            viewCtrl.pageBitmap.recycle();
                            viewCtrl.pageBitmap = null;
                        }
                        viewCtrl.bitmapPage = 0;
                        viewCtrl.bitmapLock.unlock();
                        viewCtrl.tileUpdateHandler.sendEmptyMessage(0);
                    }
                    viewCtrl.postInvalidate();
                }

            } else {
                
                 viewCtrl.thumbCache.addThumb(thumb_pageNum, x, y, colors);
            }
        } catch (Exception e) {
            // nothing to do
        } catch (java.lang.OutOfMemoryError oome) {
            // Out-of-memory goes to memoryPurgeHandler; other exceptions are discarded.
            viewCtrl.memoryPurgeHandler.onOutOfMemory();
        } finally {
        
            viewCtrl.tileLock.unlock();
        }
        
    }
    
    @SuppressWarnings("unused") // invoked from native code
    private void RemoveTileProc(int page_number, long time, int thumb_pageNum){

        viewCtrl.tileLock.lock();

        try {
            // The thumb_pageNum convention is the same as in CreateTileProc.
            if(thumb_pageNum == 0){
                
                // stop if tile memory has been cleared
                if(viewCtrl.tileCacheHelper.isCleared()){
                    // Returning here still releases tileLock through finally.
                    return;
                }
                
                // page<0 with time<0 clears all tiles. page>0 with time<0 clears one page. Both
                // >=0 clears tiles of that time. Any other combination removes nothing.
                if(page_number < 0 && time < 0)
                    viewCtrl.tileCacheHelper.removeAll(); // remove all pages,times
                else if(page_number > 0 && time < 0)
                    viewCtrl.tileCacheHelper.removePage(page_number);// remove all times of the page
                else if(page_number >= 0 && time >= 0)
                    viewCtrl.tileCacheHelper.removeTiles(page_number, time);
            } else {
                
               viewCtrl.thumbCache.removeThumb(thumb_pageNum);
            }
        } finally {
            viewCtrl.tileLock.unlock();
        }
    }
    
    @SuppressWarnings("unused") // invoked from native code
    private void PartDownloadedProcCallback(int type, long docRef, int pageNum, int dlId, String val, PDFViewCtrl ctrl){
        java.lang.Thread.yield();
        // The Vector order must match what DownloadEventHandler reads: type, docRef, pageNum,
        // dlId, val.
        Message p = new Message();
        p.setTarget(viewCtrl.downloadEventHandler);
        Vector v = new Vector();
        v.add(type);
        v.add(docRef);
        v.add(pageNum);
        v.add(dlId);
        v.add(val);
        p.obj = v;
        p.sendToTarget();
    }
    
    @SuppressWarnings("unused") // invoked from native code
    private void FindTextProcCallback(boolean found, long selectionPtr){
        java.lang.Thread.yield();
        Message p = new Message();
        p.setTarget(viewCtrl.textSearchResultHandler);
        // The native selection pointer is wrapped here and posted as [found, selection].
        Selection sel = new Selection(selectionPtr, viewCtrl);
        Vector v = new Vector();
        v.add( found );
        v.add( sel );
        p.obj = v;
        p.sendToTarget();
    }
    
    
}
