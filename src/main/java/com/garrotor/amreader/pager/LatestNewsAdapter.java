/*
 * Feeds a list view with rows for at most twenty LatestNews entries, each showing a publication
 * date, a title and a thumbnail. Each row is inflated once and then reused through a
 * LatestNewsHolder kept in the view's tag. Every bind first sets the theme's placeholder image and
 * then asks a ContentLoader to load the entry's thumbnail into the same view. Layout and view ids
 * are looked up by name at run time.
 */
package com.garrotor.amreader.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.LatestNews;
import com.garrotor.amreader.view.ImageViewRounded;

import java.util.List;

public class LatestNewsAdapter extends BaseAdapter {
	private List<LatestNews> items;
	private ContentLoader imageLoader;
	private int placeholderRes;
	private Context context;
	private LatestNews currentItem;
	public LatestNewsAdapter(Context context, List<LatestNews> items) {
		this.context = context;
		this.items = items;
		imageLoader = new ContentLoader(context);
		// Read once here, so a theme change after construction does not change this adapter's
		// placeholder.
		placeholderRes = ReaderApplication.getInstance().getThemeColors().placeholderImageId;
	}
	@Override
	public int getCount() {
		// Caps the row count at 20: a list of 35 reports 20, a list of 7 reports 7, and a null
		// list reports 0.
		int count = 0;
		if (items != null) {
			if(items.size()<=20){
				count=items.size();
			}else{
				count=20;
			}
		}
		return count;
	}
	@Override
	public Object getItem(int pos) {
		return pos;
	}
	@Override
	public long getItemId(int pos) {
		return pos;
	}
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		LatestNewsHolder holder = null;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(ReaderApplication.resources.getIdentifier("item_latest_news", "layout", ReaderApplication.packageName), null);
			holder = new LatestNewsHolder();
			holder.dateView = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("tv_pubDate", "id", ReaderApplication.packageName));
			holder.titleView = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("tv_title_latest_news", "id", ReaderApplication.packageName));
			holder.thumbView = (ImageViewRounded) view.findViewById(ReaderApplication.resources.getIdentifier("img_thumb_latest_news", "id", ReaderApplication.packageName));
			view.setTag(holder);
		}
			
		holder = (LatestNewsHolder) view.getTag();
		// pos stays below getCount(), so at most index 19 is read, even from a longer list.
		currentItem = items.get(pos);
		
		if (currentItem != null) {
			holder.item = currentItem;
			holder.dateView.setText(currentItem.getPubDate());
			holder.titleView.setText(currentItem.getTitle());
			// The placeholder goes in before any load, so a recycled row never keeps the previous
			// entry's thumbnail while the new one loads. It also stays in place when the entry has
			// no thumbnail URL.
			holder.thumbView.setImageResource(placeholderRes);
			if (currentItem.getThumbnailUrl() != null) {
				imageLoader.displayImage(currentItem.getThumbnailUrl(), holder.thumbView);
			}
		}
		return view;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
