/*
 * Reads a theme-specific HTML asset on a background thread, then on the UI thread loads it into
 * the fragment's WebView. loadFromAssets accumulates the text in the content field and returns
 * null. displayContent ignores its argument and reads that same field, so the field carries the
 * data between the two threads.
 */
package com.garrotor.amreader.settings;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.garrotor.amreader.ReaderApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

class LoadPolicyTask extends AsyncTask {

	final PolicyFragment owner;
	String fileName;
	String content = "";
	WebView webView;

	public LoadPolicyTask(PolicyFragment owner, WebView webView, String fileName) {
		this.owner = owner;
		this.webView = webView;
		this.fileName = fileName;
	}

	protected String loadFromAssets(String... params) {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(owner
					.getActivity().getAssets()
					.open(this.fileName), "UTF-8"));
			String line = reader.readLine();
			while (line != null) {
				// Lines are joined with no separator, so the HTML arrives as one line. An
				// IOException partway through leaves whatever was read before it in content.
				content = content + line;
				line = reader.readLine();
			}
			reader.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The result travels through the content field, not through this return value.
		return null;
	}

	protected void displayContent(String result) {
		if (content == null)
			content = "Error";

		// Every occurrence of the text in the string resource terms_privacy_special is replaced
		// with the HTML entity &quot; before the page is loaded.
		content = content.replace(owner.getResources()
				.getString(ReaderApplication.resources.getIdentifier("terms_privacy_special", "string", ReaderApplication.packageName)),
				"&quot;");
			Log.d("Out Content", content);

		webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadFromAssets((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		displayContent((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
