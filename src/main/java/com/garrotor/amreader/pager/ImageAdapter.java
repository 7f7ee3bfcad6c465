package com.garrotor.amreader.pager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.EventSender;

import java.util.ArrayList;

/**
 * Shows one image per EventSender. An optional prefix redirects each image to prefix plus the
 * URL's file name.
 */
public class ImageAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<EventSender> items;
    private ContentLoader imageLoader;
    private String prefix;

    public ImageAdapter(Context context, ArrayList<EventSender> items) {
        this.context = context;
        this.items = items;
        // An empty prefix means images load from each item's URL as given.
        this.prefix = "";
        imageLoader = new ContentLoader(context, ReaderApplication.getInstance().getScreenHeight());
    }

    public ImageAdapter(Context context, ArrayList<EventSender> items, String prefix) {
        this.context = context;
        this.items = items;
        this.prefix = prefix;
        imageLoader = new ContentLoader(context, ReaderApplication.getInstance().getScreenHeight());
    }

    public String getFileName(String url) {
        if (url != null && url.length() > 0) {
            int pos = url.lastIndexOf('/');
            return url.substring(pos + 1);
        }
        return "";
    }

    public void clearCache() {
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView != null) {
            // Recycled views are ImageViews, since this adapter creates no other kind.
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(context);
        }
        imageView.setBackgroundColor(Color.TRANSPARENT);
        if (items != null && items.size() > 0) {
            EventSender item = items.get(position);
            String url = "";
            if (!prefix.isEmpty()) {
                url = prefix + getFileName(item.getImageUrl());
            } else {
                url = item.getImageUrl();
            }
            imageLoader.displayImage(url, imageView);
        }
        return imageView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
