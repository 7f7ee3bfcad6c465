/*
 * Shows a news feed in two rounds of requests. readLastNews yields settings whose feed and
 * design-pack URLs are saved. The design pack is then unpacked on a background executor, and only
 * after that is the feed requested, back on the main thread. The feed's result fills the list. A
 * tapped row puts a story fragment for that item into the child container, on the back stack.
 */
package com.garrotor.amreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrotor.amreader.R;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.download.DownloadTaskManager;
import com.garrotor.amreader.download.IssueDownloader;
import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.RequestAction;
import com.garrotor.amreader.executor.RequestResult;
import com.garrotor.amreader.listener.ContentLoader;
import com.garrotor.amreader.model.DesignPack;
import com.garrotor.amreader.model.LatestNews;
import com.garrotor.amreader.model.Settings;
import com.garrotor.amreader.pager.LatestNewsAdapter;
import com.garrotor.amreader.settings.SettingsStore;

import java.util.List;

/**
 * The latest news: reads the feed's address from the backend's settings, fetches the design pack
 * whose story page shows a news item, then lists the feed. A row opens the item's story page.
 */
public class LatestNewsListFragment extends Fragment implements ContentLoader {

	private ListView listView;
	/**
	 * Set only when the feed arrives; the adapter is built from this same list, so a row's
	 * position indexes it directly.
	 */
	private List<LatestNews> news;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_latest_news_list, container, false);
		listView = (ListView) view.findViewById(R.id.latest_news_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				LatestNews item = news.get(position);
				getChildFragmentManager().beginTransaction()
						.replace(R.id.latest_news_story, LatestNewsFragment.newInstance(item.getOrder(), item.getId()))
						.addToBackStack(null).commit();
			}
		});
		new ApiRequest(this).readLastNews();
		return view;
	}

	@Override
	public void loadContent(ApiRequest request, RequestResult result) {
		// A detached fragment has no activity, so late results are dropped, as are failed ones.
		if (getActivity() == null || !result.isSuccess()) {
			return;
		}
		if (result.getAction() == RequestAction.ActionReadLastNews) {
			// Final because the background runnable below reads the feed URL from it.
			final Settings loaded = (Settings) result.getData();
			Settings settings = ReaderApplication.getInstance().getSettings();
			settings.setRssUrl(loaded.getRssUrl());
			settings.setDesignPackUrl(loaded.getDesignPackUrl());
			// Only the two URLs are merged into the app's shared settings before they are saved.
			new SettingsStore(getActivity()).save(settings);
			final DesignPack designPack = new DesignPack();
			designPack.setUrl(loaded.getDesignPackUrl());
			if (DownloadDispatcher.getInstance() == null) {
				// Built with the application context, so it outlives this activity.
				new DownloadDispatcher(getActivity().getApplicationContext());
			}
			// The downloader and the feed request are made here, on the main thread, because
			// getActivity() may be null by the time the background work runs.
			final IssueDownloader downloader = new IssueDownloader(getActivity(), DownloadDispatcher.getInstance());
			final ApiRequest feed = new ApiRequest(this);
			DownloadTaskManager.getMainExecutor().submit(new Runnable() {
				@Override
				public void run() {
					// Blocks the worker until the pack is unpacked, so the feed is never requested
					// before its story page design is on the device.
					downloader.unzipDownloaded(designPack);
					// Posting through the list's view hands the feed request back to the main
					// thread.
					listView.post(new Runnable() {
						@Override
						public void run() {
							feed.loadLatestNewLists(loaded.getRssUrl());
						}
					});
				}
			});
		} else if (result.getAction() == RequestAction.ActionGetLastestNewLists) {
			// The feed request's data is taken to be a list of LatestNews; the cast is unchecked.
			news = (List<LatestNews>) result.getData();
			listView.setAdapter(new LatestNewsAdapter(getActivity(), news));
		}
	}
}
