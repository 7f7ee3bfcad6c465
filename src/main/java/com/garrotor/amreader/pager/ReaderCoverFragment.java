/*
 * Shows an issue's cover image as one pager page, with no tap handling. onCreate takes the article
 * at the given position from the adapter's shared static list and swallows a failed lookup.
 * onCreateView builds the image path from the app's cover root, the article's issue id and the
 * cover image's file name, then hands it to ContentLoader.
 */
package com.garrotor.amreader.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.util.FileUtils;

public class ReaderCoverFragment
  extends Fragment
{
  private final String tag = ReaderCoverFragment.class.getSimpleName();
  int position;
  Article article;
  
  public static ReaderCoverFragment newInstance(int position)
  {
    ReaderCoverFragment fragment = new ReaderCoverFragment();
    Bundle args = new Bundle();
    args.putInt("position", position);
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(ReaderApplication.resources.getIdentifier("cover_view_layout", "layout", ReaderApplication.packageName), null);
    ImageView coverImage = (ImageView)view.findViewById(ReaderApplication.resources.getIdentifier("cover_image", "id", ReaderApplication.packageName));
    // The layer type is set before the null check, so an empty page is drawn the same way as a
    // filled one.
    coverImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    // A position missing from the list leaves no article: the cover stays empty.
    if (this.article == null) {
      return view;
    }
    String imageUrl = ReaderApplication.getInstance().getCoverRoot() + "/" + this.article.getIssueId() + "/" + FileUtils.getFileName(this.article.getCoverImage());
    Log.d(this.tag, "Cover Image Url : " + imageUrl);
    ContentLoader.getInstance().displayImage(imageUrl, coverImage);
    return view;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // With no arguments the fragment falls back to the first item.
    this.position = (getArguments() != null ? getArguments().getInt("position") : 0);
    // A failed lookup, such as a position past the end of items, leaves article unset, and the
    // view shows no cover.
    try
    {
      this.article = ReaderPagerAdapter.items.get(this.position);
    }
    catch (Exception e) {}
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  public void onDestroy()
  {
    // The loader cache is shared, so every page that uses ContentLoader loses its cached images
    // here.
    ContentLoader.getInstance().clearCache();
    super.onDestroy();
  }
}
