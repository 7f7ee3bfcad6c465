package com.garrotor.amreader.pager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.garrotor.amreader.activity.WebViewActivity;
import com.garrotor.amreader.listener.LifecycleListener;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.Banner;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter{

	private final String tag = getClass().getSimpleName();
	Context context;
	private List<Banner> items;
	private ContentLoader imageLoader;
	LifecycleListener clickListener;
	
	public ImagePagerAdapter (Context context, List<Banner> items, Point dimen,LifecycleListener clickListener) 
	{
		this.items = items;
		this.context = context;
		// The image loader is given the pager height, dimen.y.
		imageLoader = new ContentLoader(context,dimen.y);	
		this.clickListener = clickListener;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) 
	{
		final Banner item = items.get(position);
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(!item.getLinkUrl().equals("")){
					if(item.getLinkUrl().equalsIgnoreCase("app://current_issue")){
						clickListener.openCurrentIssue();
					}else if(item.getLinkUrl().equalsIgnoreCase("app://subscribe_page")){
						clickListener.openSubscribePage();
					}else if(item.getLinkUrl().equalsIgnoreCase("app://support")){
						clickListener.openSupport();
					}else if(item.getLinkUrl().equalsIgnoreCase("app://contact")){
						clickListener.openContact();
					}else{					
						Intent intent = new Intent(context,WebViewActivity.class);
						intent.putExtra("url", item.getLinkUrl());
						// NEW_TASK lets startActivity work when context is not an Activity;
						// without it a non-Activity context throws.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			}
		});
		if(item !=null){	
			String url = item.getImageUrl();
			if(url !=null){
				imageLoader.displayImage(url, imageView);
			}
		}
		
		((ViewPager) container).addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		return view == ((View) object);
	}

	@Override
	public int getCount() 
	{
		return items.size();
	}	
}
