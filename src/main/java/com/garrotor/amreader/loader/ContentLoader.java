/*
 * Loads images into ImageViews. A URL already in the shared LruCache is shown at once. Otherwise
 * one of two pool threads fetches it over HTTP(S) or decodes it as a local file, scales it down to
 * maxHeight when one is set, caches it, and posts it to the main thread. The view's tag holds the
 * URL last asked for, so a late result for a reused view is dropped.
 */
package com.garrotor.amreader.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.garrotor.amreader.ReaderApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http(s) URLs, file:// URLs or paths into ImageViews, off the main thread, with
 * a memory cache shared by all loaders. A maximum height, when given, scales large images down.
 */
public class ContentLoader {

	/**
	 * Sized in bytes: 8 MiB holds two 1000x1000 ARGB_8888 bitmaps of 4,000,000 bytes each.
	 */
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	/**
	 * At most two loads run at once; further requests wait in the pool's queue.
	 */
	private static final ExecutorService workers = Executors.newFixedThreadPool(2);
	private static ContentLoader instance;

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final int maxHeight;

	/**
	 * Created on first call, with no height limit.
	 */
	public static ContentLoader getInstance() {
		if (instance == null) {
			instance = new ContentLoader();
		}
		return instance;
	}

	public ContentLoader() {
		this(ReaderApplication.getInstance(), 0);
	}

	public ContentLoader(Context context) {
		this(context, 0);
	}

	public ContentLoader(Context context, int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, false);
	}

	/** With keepShown, the view keeps what it shows until the new image is there. */
	public void displayImage(final String url, final ImageView imageView, boolean keepShown) {
		// Tagged first, so any earlier load still running for this view will see a different URL
		// and not overwrite it.
		imageView.setTag(url);
		Bitmap cached = url == null ? null : memory.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (!keepShown) {
			// A recycled view would otherwise show its previous image while the new one loads.
			imageView.setImageDrawable(null);
		}
		// Null or empty URLs stop here, leaving the view cleared (or unchanged with keepShown).
		if (url == null || url.isEmpty()) {
			return;
		}
		workers.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				// On a failed load nothing is cached and the view is left as it is.
				if (bitmap == null) {
					return;
				}
				memory.put(url, bitmap);
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been reused for another image meanwhile.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	public void clearCache() {
		memory.evictAll();
	}

	private Bitmap load(String url) {
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				try (InputStream in = connection.getInputStream()) {
					return scale(BitmapFactory.decodeStream(in));
				} finally {
					connection.disconnect();
				}
			}
			return scale(BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring(7) : url));
		} catch (IOException e) {
			return null;
		}
	}

	private Bitmap scale(Bitmap bitmap) {
		// A maxHeight of zero or less turns scaling off, as do images already short enough.
		if (bitmap == null || maxHeight <= 0 || bitmap.getHeight() <= maxHeight) {
			return bitmap;
		}
		// Keeps the aspect ratio in integer arithmetic: 2000x3000 with maxHeight 600 gives
		// 2000*600/3000 = 400 wide. The floor of 1 keeps very thin images from reaching width 0.
		int width = Math.max(1, bitmap.getWidth() * maxHeight / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, width, maxHeight, true);
	}
}
