/*
 * Fills a preview-bar image view with a page thumbnail. If the page has a stored preview path,
 * ContentLoader shows that image. Otherwise the view turns blank white, and a background thread
 * draws the first page of the page's downloaded PDF and posts the bitmap back to the main thread.
 * The view's tag holds the page id, so a bitmap that arrives after the view was reused for another
 * page is dropped.
 */
package com.garrotor.amreader.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.garrotor.amreader.model.Page;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Page thumbnails for the reader's preview bar: a page's preview image when the issue has one,
 * otherwise the page's downloaded PDF drawn at thumbnail size. A page not downloaded yet shows
 * blank.
 */
public class PageImageLoader {

	/**
	 * It is static and single-threaded, so every loader shares one queue and renders run one at a
	 * time, in the order they were submitted.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Views may only be touched on the main thread, so finished bitmaps are posted through this
	 * handler.
	 */
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final String[] previewPaths;
	private final String previewFolder;
	private final PointF pageSize;

	public PageImageLoader(Context context, String[] previewPaths, String previewFolder, PointF pageSize) {
		this.previewPaths = previewPaths;
		this.previewFolder = previewFolder;
		this.pageSize = pageSize;
	}

	public void load(final Page page, final ImageView imageView) {
		// Page indexes are read as 1-based. Page 3 reads previewPaths[2], and page 0 gives -1,
		// which skips to the PDF path.
		int index = page.getIndex() - 1;
		if (previewPaths != null && index >= 0 && index < previewPaths.length && previewPaths[index] != null) {
			ContentLoader.getInstance().displayImage(previewFolder + "/" + previewPaths[index], imageView);
			return;
		}
		// Clears the view's previous image right away, so a reused view never shows another page's
		// thumbnail while this one renders.
		imageView.setImageDrawable(null);
		imageView.setBackgroundColor(Color.WHITE);
		final String tag = page.getId();
		// The tag is set before the render is queued, so the check in the posted runnable has this
		// page's id to compare against.
		imageView.setTag(tag);
		final File pdf = new File(previewFolder, "pdfs/" + page.getFileName());
		worker.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumbnail = render(pdf);
				if (thumbnail != null) {
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							// The tag is only equal if no later load() has retagged this view.
							if (tag.equals(imageView.getTag())) {
								imageView.setImageBitmap(thumbnail);
							}
						}
					});
				}
			}
		});
	}

	private Bitmap render(File pdf) {
		// A page with no downloaded PDF gives null, and its view stays white.
		if (!pdf.isFile()) {
			return null;
		}
		try (ParcelFileDescriptor file = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
				PdfRenderer renderer = new PdfRenderer(file);
				PdfRenderer.Page first = renderer.openPage(0)) {
			// Sizes are truncated to ints and held to at least 1 pixel. A size of (120.7, 0.4)
			// gives 120×1, because createBitmap rejects a zero dimension.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) pageSize.x), Math.max(1, (int) pageSize.y), Bitmap.Config.ARGB_8888);
			// A new ARGB_8888 bitmap is transparent, so areas the PDF leaves undrawn would not
			// show white without this.
			bitmap.eraseColor(Color.WHITE);
			first.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			return bitmap;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
