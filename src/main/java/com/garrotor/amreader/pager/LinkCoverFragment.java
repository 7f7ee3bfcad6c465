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

/**
 * Cover page whose image opens a link when tapped. It reads its article from
 * ReaderPagerAdapter.items by the position stored in its arguments.
 */
public class LinkCoverFragment
  extends Fragment
  implements View.OnClickListener
{
  private final String tag = LinkCoverFragment.class.getSimpleName();
  int position;
  Article article;
  LifecycleListener navigator;
  ImageView coverImage;
  
  public static LinkCoverFragment newInstance(int position)
  {
    LinkCoverFragment fragment = new LinkCoverFragment();
    Bundle args = new Bundle();
    args.putInt("position", position);
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = paramLayoutInflater.inflate(ReaderApplication.resources.getIdentifier("cover_view_layout", "layout", ReaderApplication.packageName), null);
    this.coverImage = ((ImageView)localView.findViewById(ReaderApplication.resources.getIdentifier("cover_image", "id", ReaderApplication.packageName)));
    // A copy in the issue folder, named from the URL's file name, is preferred. Otherwise the
    // remote URL is loaded.
    String str1 = this.article.getCoverLink().getImageUrl();
    String str2 = AppUtils.getFileName(str1);
    File localFile = new File(ReaderApplication.getInstance().getIssueFolder(ReaderPagerAdapter.issue.getId()), str2);
    if (localFile.exists()) {
      str1 = "file://" + localFile.getAbsolutePath().toString();
    }
    Log.d(this.tag, "Cover Image Url : " + str1);
    // 2 is View.LAYER_TYPE_HARDWARE.
    this.coverImage.setLayerType(2, null);
    ContentLoader.getInstance().displayImage(str1, this.coverImage);
    this.coverImage.setOnClickListener(this);
    return localView;
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Falls back to position 0 when no arguments were set.
    this.position = (getArguments() != null ? getArguments().getInt("position") : 0);
    this.article = ((Article)ReaderPagerAdapter.items.get(this.position));
  }
  
  public void setNavigator(LifecycleListener navigator)
  {
    this.navigator = navigator;
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
  }
  
  @Override
  public void onClick(View paramView)
  {
    // Taps do nothing when links are disabled or the URL is empty.
    if ((paramView.getId() == this.coverImage.getId()) && (ReaderApplication.linksEnabled) && (!this.article.getCoverLink().getUrl().isEmpty()))
    {
      if (this.article.getCoverLink().getUrl().startsWith("mailto:"))
      {
        // Everything after the prefix becomes one recipient. Subject and body are empty, and a
        // failure to start the chooser is only printed.
        String str2 = this.article.getCoverLink().getUrl().replace("mailto:", "");
        Intent localIntent1 = new Intent("android.intent.action.SEND");
        localIntent1.setType("message/rfc822");
        localIntent1.putExtra("android.intent.extra.EMAIL", new String[] { str2 });
        localIntent1.putExtra("android.intent.extra.SUBJECT", "");
        localIntent1.putExtra("android.intent.extra.TEXT", "");
        try
        {
          getActivity().startActivity(Intent.createChooser(localIntent1, ""));
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
      }
      else if (this.article.getCoverLink().getUrl().startsWith("app://"))
      {
        String str1 = this.article.getCoverLink().getUrl();
        if (str1.equalsIgnoreCase("app://current_issue")) {
          this.navigator.openCurrentIssue();
        } else if (str1.equalsIgnoreCase("app://subscribe_page")) {
          this.navigator.openSubscribePage();
        } else if (str1.equalsIgnoreCase("app://support")) {
          this.navigator.openSupport();
        } else if (str1.equalsIgnoreCase("app://contact")) {
          this.navigator.openContact();
        }
      }
      else
      {
        // Any other URL opens in WebViewActivity.
        Intent localIntent2 = new Intent(ReaderPagerAdapter.context, WebViewActivity.class);
        localIntent2.putExtra("url", this.article.getCoverLink().getUrl());
        ReaderPagerAdapter.context.startActivity(localIntent2);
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
    // Clears the whole shared memory cache, not only this cover's image.
    ContentLoader.getInstance().clearCache();
    super.onDestroy();
  }
}
