/*
 * Runs on a thread at background priority to write an article page's rendered HTML into the app
 * cache directory once, then marks the page as cached. The file goes under
 * cachePath/issueFolder/articleFolder/ and is named by orientation and page index.
 */
package com.garrotor.amreader.util;

import android.os.Process;
import android.util.Log;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Article;

import java.io.IOException;

public class ViewCacheTask implements Runnable {

	private Article page;
	private String html;

	public static int retryLimit = 3;

	private final String logTag = "ReaderViewCaching";

	public ViewCacheTask(Article page, String html) {
		this.page = page;
		this.html = html;
	}

	/**
	 * synchronized only guards against concurrent calls on this task instance.
	 */
	private synchronized void writeCacheFile() {

		if (html != null && page.isCacheEnabled() && !page.isCached()) {
			String cacheHtml = html;
			String cacheDir = ReaderApplication.getInstance().getCachePath() + "/%s/%s/";

			String fileName;

			// A portrait page with index 4 gives cached_portrait_4.html.0; the last part is always
			// 0.
			if (page.isLandscape()) {
				fileName = String.format("cached_%s_%s.html.%s", "landscape", page.getPageIndex(), 0);
			} else {
				fileName = String.format("cached_%s_%s.html.%s", "portrait", page.getPageIndex(), 0);
			}

			if (page.isCacheEnabled())
				cacheDir = String.format(cacheDir, page.getIssueFolder(), page.getArticleFolder());
			else
				cacheDir = String.format(cacheDir, page.getIssueFolder(), page.getAlternateFolder());

			try {

				// writeFile makes the directory when it is missing.
				FileUtils.writeFile(cacheHtml, cacheDir, fileName);

				Log.d(logTag, "Write file cache : " + cacheDir + fileName);

				// The flags are set only after a successful write, so a failed write leaves the
				// page uncached.
				page.setCached(true);
				page.setCacheState(1);
			} catch (IOException e) {
				Log.d(logTag, "Write file cache error : " + e.getMessage());
			}
		}

	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		writeCacheFile();

	}
}
