/*
 * Feeds a ViewPager with pages built from a static list of articles and picks a fragment type for
 * each article's kind. items, issue, context and currentFragment are static and are read directly
 * by the page fragments, so each new adapter replaces the values the previous one set. Story pages
 * are registered as NavigationListeners in pageViews, keyed by story id in text mode or under the
 * single ALPHABET key otherwise; the refresh methods reach them through that map. queuePreloads
 * fills pendingViews, and loadPending opens one page per call, so story pages load one after
 * another.
 */
package com.garrotor.amreader.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ViewMode;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.fragment.ThanksFragment;
import com.garrotor.amreader.listener.NavigationListener;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.Issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class ReaderPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
{
  private final String tag;
  private android.support.v4.app.FragmentManager fragmentManager;
  /**
   * Shared with every page fragment, which indexes into it by position; getCount is its size.
   */
  static ArrayList<Article> items;
  static Issue issue;
  static Fragment currentFragment;
  /**
   * Used to start activities and, for link covers, cast to HomeActivity, so it must be that
   * activity whenever the list holds a link cover.
   */
  static Context context;
  // Key under which the story page is kept when not in text mode
  public static String ALPHABET;
  /**
   * FIFO of pages waiting to load; each constructor replaces it with an empty queue.
   */
  private static Queue<NavigationListener> pendingViews;
  /**
   * One page per key: a later put under the same key replaces the earlier page, so outside text
   * mode only the most recently created story page is reachable.
   */
  private static HashMap<String, NavigationListener> pageViews;
  
  public ReaderPagerAdapter(android.support.v4.app.FragmentManager fragmentManager, Context context, Fragment currentFragment, ArrayList<Article> items, Issue issue)
  {
    super(fragmentManager);
    this.tag = ReaderPagerAdapter.class.getSimpleName();
    this.fragmentManager = fragmentManager;
    ReaderPagerAdapter.context = context;
    ReaderPagerAdapter.currentFragment = currentFragment;
    ReaderPagerAdapter.items = items;
    ReaderPagerAdapter.issue = issue;
    // Both maps are recreated here, so pages registered through an earlier adapter can no longer
    // be reached.
    pageViews = new HashMap<>();
    pendingViews = new LinkedList<>();
  }
  
  // Loads the next queued page; a story page calls this again once it has finished loading
  public static void loadPending()
  {
    // Opens at most one page per call; an empty queue does nothing.
    if (!pendingViews.isEmpty())
    {
      NavigationListener page = pendingViews.poll();
      if (page != null) {
        page.onOpen();
      }
    }
  }
  
  @Override
  public Fragment getItem(int position)
  {
    // Called by FragmentStatePagerAdapter when a page is needed. The kind checks run in order:
    // cover, story, thanks page, then link cover. An article that matches none of them gets a
    // blank Fragment.
    Log.d(this.tag, "Create item : " + items.get(position).getTitle());
    Article article = items.get(position);
    Fragment fragment = new Fragment();
    if (article.isCover()) {
      fragment = ReaderCoverFragment.newInstance(position);
    } else if (article.isStory()) {
      fragment = ReaderStoryFragment.newInstance(position);
      if (AppConfig.viewMode == ViewMode.TEXT_MODE) {
        pageViews.put(article.getStoryId(), (NavigationListener)fragment);
      } else {
        pageViews.put(ALPHABET, (NavigationListener)fragment);
      }
    }
    else if (article.isThanksPage())
    {
      fragment = ThanksFragment.newInstance();
    }
    else if (article.isLinkCover())
    {
      fragment = LinkCoverFragment.newInstance(position);
      ((LinkCoverFragment)fragment).setNavigator((HomeActivity)context);
    }
    return fragment;
  }
  
  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    return super.instantiateItem(container, position);
  }
  
  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    if (pageViews != null)
    {
      // First removes the entry keyed by this article's story id, which covers text mode.
      pageViews.remove(items.get(position).getStoryId());
      // Outside text mode the page may be the one kept under ALPHABET.
      pageViews.values().remove(object);
      Log.d(this.tag, "Delete item : " + items.get(position).getTitle());
    }
    super.destroyItem(container, position, object);
  }
  
  // Queues the given page and its neighbours for loading, then starts with the first one
  public void queuePreloads(Article article, int position)
  {
    // The pager is told about data changes before the queue is rebuilt.
    notifyDataSetChanged();
    if ((pendingViews != null) && (pendingViews.size() > 0)) {
      // Any order left from a previous call is discarded, so only the newest position's pages
      // load.
      pendingViews.clear();
    }
    NavigationListener current;
    // For a middle position the queue order is current, next, next but one, previous, then the one
    // before that. Example: position 5 of 10 gives 5, 6, 7, 4, 3. Position 2 gives 2, 3, 4, 1, 0.
    if ((position != 0) && (position != items.size() - 1))
    {
      if ((position > 0) && (position < items.size() - 1))
      {
        // Lookups go by story id; a position with no registered page, such as a neighbour not yet
        // created or a non-story article, adds nothing to the queue.
        current = pageViews.get(article.getStoryId());
        if (current != null) {
          pendingViews.add(current);
        }
        NavigationListener next = pageViews.get(items.get(position + 1).getStoryId());
        if (next != null) {
          pendingViews.add(next);
        }
        if (position + 2 < items.size())
        {
          NavigationListener afterNext = pageViews.get(items.get(position + 2).getStoryId());
          if (afterNext != null) {
            pendingViews.add(afterNext);
          }
        }
        NavigationListener previous = pageViews.get(items.get(position - 1).getStoryId());
        if (previous != null) {
          pendingViews.add(previous);
        }
        if (position - 2 >= 0)
        {
          NavigationListener beforePrevious = pageViews.get(items.get(position - 2).getStoryId());
          if (beforePrevious != null) {
            pendingViews.add(beforePrevious);
          }
        }
      }
    }
    else
    {
      current = pageViews.get(article.getStoryId());
      if (current != null) {
        pendingViews.add(current);
      }
      NavigationListener neighbour;
      // At either end only the neighbours the list holds are queued.
      if (position == 0)
      {
        if (position + 1 < items.size()) {
          neighbour = pageViews.get(items.get(position + 1).getStoryId());
          if (neighbour != null) {
            pendingViews.add(neighbour);
          }
        }
        if (position + 2 < items.size()) {
          neighbour = pageViews.get(items.get(position + 2).getStoryId());
          if (neighbour != null) {
            pendingViews.add(neighbour);
          }
        }
      }
      else
      {
        // At the last position the two pages before it are queued: position 9 of 10 gives 9, 8, 7,
        // while a list of two gives only 1, 0.
        neighbour = pageViews.get(items.get(items.size() - 2).getStoryId());
        if (neighbour != null) {
          pendingViews.add(neighbour);
        }
        if (items.size() >= 3) {
          neighbour = pageViews.get(items.get(items.size() - 3).getStoryId());
          if (neighbour != null) {
            pendingViews.add(neighbour);
          }
        }
      }
    }
    // Starts the first queued page; each story page calls loadPending again when its load
    // finishes.
    loadPending();
  }
  
  /**
   * onRefresh clears the page's web view and marks it unloaded without loading anything new.
   */
  public void resetPage(String key)
  {
    if (pageViews.get(key) != null)
    {
      NavigationListener page = pageViews.get(key);
      if (page != null) {
        page.onRefresh();
      }
    }
  }
  
  /**
   * Replaces the list every fragment reads but does not notify the pager; queuePreloads does that.
   */
  public void setItems(ArrayList<Article> items)
  {
    ReaderPagerAdapter.items = items;
  }
  
  @Override
  public boolean isViewFromObject(View view, Object object)
  {
    // A null object never matches; otherwise the view must be the fragment's own root view.
    return (object != null) && (((Fragment)object).getView() == view);
  }
  
  @Override
  public int getCount()
  {
    return items.size();
  }
  
  /**
   * In text mode onPrevious loads the page only if it is not loaded yet; otherwise onClose reloads
   * it unconditionally.
   */
  public void refreshPage(String key)
  {
    NavigationListener page = pageViews.get(key);
    if (page != null)
    {
      if (AppConfig.viewMode == ViewMode.TEXT_MODE) {
        page.onPrevious();
      } else {
        page.onClose();
      }
    }
  }
  
  @Override
  public void notifyDataSetChanged()
  {
    super.notifyDataSetChanged();
  }
  
  /**
   * Reloads through onClose whatever the view mode.
   */
  public void refreshTabletPage(String key)
  {
    if (pageViews.get(key) != null)
    {
      NavigationListener page = pageViews.get(key);
      if (page != null) {
        page.onClose();
      }
    }
  }
  
  /**
   * Acts only outside text mode, on the page kept under ALPHABET; onNext resets its title and
   * shows its waiting layout.
   */
  public void refreshCover()
  {
    if ((AppConfig.viewMode != ViewMode.TEXT_MODE) && (pageViews.get(ALPHABET) != null))
    {
      NavigationListener page = pageViews.get(ALPHABET);
      if (page != null) {
        page.onNext();
      }
    }
  }
  
  public ArrayList<Article> getItems()
  {
    return items;
  }
  
  /**
   * items starts as an empty list, so getCount works before any adapter is built.
   */
  static
  {
    items = new ArrayList<>();
    ReaderPagerAdapter.ALPHABET = "abcdefghijklmnopqrstuvwxyz";
  }
}
