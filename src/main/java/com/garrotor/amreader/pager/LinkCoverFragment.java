/*
 * Shows an article's cover-link image as one pager page and turns a tap on it into an action.
 * onCreate reads the page position from the fragment arguments and takes the article at that
 * position from the adapter's shared static list. onCreateView prefers a copy of the image that
 * already sits in the current issue's folder, and otherwise uses the link's image URL. A tap is
 * routed by the link's URL prefix: an email chooser, a call on the navigator the adapter set, or a
 * web page in WebViewActivity.
 */
package com.garrotor.amreader.pager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.activity.WebViewActivity;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.listener.LifecycleListener;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.util.AppUtils;

import java.io.File;

public class LinkCoverFragment
  extends Fragment
  implements View.OnClickListener
{
  private final String tag = LinkCoverFragment.class.getSimpleName();
  /**
   * Index into ReaderPagerAdapter.items, restored from the arguments in onCreate so a recreated
   * fragment shows the same article.
   */
  int position;
  Article article;
  LifecycleListener navigator;
  ImageView coverImage;
  
  /**
   * The position travels in the arguments bundle rather than a field, because the framework keeps
   * arguments when it recreates a fragment.
   */
  public static LinkCoverFragment newInstance(int position)
  {
    LinkCoverFragment fragment = new LinkCoverFragment();
    Bundle args = new Bundle();
    args.putInt("position", position);
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Layout and view ids are looked up by name at runtime, so renaming either resource breaks
    // this lookup without a compile error.
    View view = inflater.inflate(ReaderApplication.resources.getIdentifier("cover_view_layout", "layout", ReaderApplication.packageName), null);
    this.coverImage = ((ImageView)view.findViewById(ReaderApplication.resources.getIdentifier("cover_image", "id", ReaderApplication.packageName)));
    String imageUrl = this.article.getCoverLink().getImageUrl();
    String imageName = AppUtils.getFileName(imageUrl);
    File file = new File(ReaderApplication.getInstance().getIssueFolder(ReaderPagerAdapter.issue.getId()), imageName);
    if (file.exists()) {
      imageUrl = "file://" + file.getAbsolutePath().toString();
    }
    Log.d(this.tag, "Cover Image Url : " + imageUrl);
    this.coverImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    ContentLoader.getInstance().displayImage(imageUrl, this.coverImage);
    this.coverImage.setOnClickListener(this);
    return view;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // With no arguments the fragment falls back to the first item.
    this.position = (getArguments() != null ? getArguments().getInt("position") : 0);
    // ArrayList.get throws when items no longer holds this position, so the list must cover it
    // when the fragment is created.
    this.article = ReaderPagerAdapter.items.get(this.position);
  }
  
  public void setNavigator(LifecycleListener navigator)
  {
    this.navigator = navigator;
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onClick(View v)
  {
    // A tap does something only when it comes from the cover image, links are enabled app-wide and
    // the link URL is not empty.
    if ((v.getId() == this.coverImage.getId()) && (ReaderApplication.linksEnabled) && (!this.article.getCoverLink().getUrl().isEmpty()))
    {
      if (this.article.getCoverLink().getUrl().startsWith("mailto:"))
      {
        // replace strips every occurrence of the prefix, not only the leading one, leaving the
        // bare address for EXTRA_EMAIL.
        String emailAddress = this.article.getCoverLink().getUrl().replace("mailto:", "");
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        try
        {
          // The exception is caught and printed, so a failed launch leaves the page as it was
          // instead of ending the activity.
          getActivity().startActivity(Intent.createChooser(emailIntent, ""));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else if (this.article.getCoverLink().getUrl().startsWith("app://"))
      {
        String url = this.article.getCoverLink().getUrl();
        if (url.equalsIgnoreCase("app://current_issue")) {
          this.navigator.openCurrentIssue();
        } else if (url.equalsIgnoreCase("app://subscribe_page")) {
          this.navigator.openSubscribePage();
        } else if (url.equalsIgnoreCase("app://support")) {
          this.navigator.openSupport();
        } else if (url.equalsIgnoreCase("app://contact")) {
          this.navigator.openContact();
        }
      }
      else
      {
        // Any other scheme opens in the in-app browser, started from the adapter's shared context
        // with the URL in the "url" extra.
        Intent intent = new Intent(ReaderPagerAdapter.context, WebViewActivity.class);
        intent.putExtra("url", this.article.getCoverLink().getUrl());
        ReaderPagerAdapter.context.startActivity(intent);
      }
    }
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  public void onDestroy()
  {
    // ContentLoader is a shared instance, so clearing its cache here affects every page that loads
    // images through it.
    ContentLoader.getInstance().clearCache();
    super.onDestroy();
  }
}
