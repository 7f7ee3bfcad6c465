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
import com.garrotor.amreader.listener.LifecycleListener;
import com.garrotor.amreader.listener.NavigationListener;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.Issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Pager adapter for an issue's articles. Its state is static and shared with the page fragments,
 * which look up their article by position in items. Each new adapter therefore replaces that state
 * for every page.
 */
public class ReaderPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
{
  private final String tag;
  private android.support.v4.app.FragmentManager fragmentManager;
  /**
   * Positions here must match the positions the page fragments were created with. Replacing the
   * list through setItems changes what every existing page resolves to.
   */
  static ArrayList<Article> items;
  static Issue issue;
  static Fragment currentFragment;
  static Context context;
  // Key under which the story page is kept when not in text mode
  public static String ALPHABET;
  /**
   * Created only by the constructor, so loadPending must not run before an adapter exists.
   */
  private static Queue<NavigationListener> pendingViews;
  private static HashMap<String, NavigationListener> pageViews;
  
  public ReaderPagerAdapter(android.support.v4.app.FragmentManager paramj, Context paramContext, Fragment paramFragment, ArrayList<Article> paramArrayList, Issue paramIssue)
  {
    super(paramj);
    this.tag = ReaderPagerAdapter.class.getSimpleName();
    this.fragmentManager = paramj;
    context = paramContext;
    currentFragment = paramFragment;
    items = paramArrayList;
    issue = paramIssue;
    pageViews = new HashMap<>();
    pendingViews = new LinkedList<>();
  }
  
  // Loads the next queued page; a story page calls this again once it has finished loading
  public static void loadPending()
  {
    if (!pendingViews.isEmpty())
    {
      NavigationListener localNavigationListener = (NavigationListener)pendingViews.poll();
      if (localNavigationListener != null) {
        localNavigationListener.onOpen();
      }
    }
  }
  
  /**
   * Builds the page for a position by article type. An article of no known type gets a plain empty
   * Fragment.
   */
  @Override
  public Fragment getItem(int paramInt)
  {
    Log.d(this.tag, "Create item : " + ((Article)items.get(paramInt)).getTitle());
    Article localArticle = (Article)items.get(paramInt);
    Object localObject = new Fragment();
    if (localArticle.isCover()) {
      localObject = CoverFragment3.b(paramInt);
    } else if (localArticle.isStory()) {
      localObject = StoryFragment2.b(paramInt);
      // In text mode each story page is found by its story id. Otherwise every new story page
      // overwrites the single ALPHABET entry, so only the latest one is reachable.
      if (AppConfig.viewMode == ViewMode.TEXT_MODE) {
        pageViews.put(localArticle.getStoryId(), (NavigationListener)localObject);
      } else {
        pageViews.put(ALPHABET, (NavigationListener)localObject);
      }
    }
    else if (localArticle.isThanksPage())
    {
      localObject = ThanksFragment.newInstance();
    }
    else if (localArticle.isLinkCover())
    {
      localObject = LinkCoverFragment.b(paramInt);
      ((LinkCoverFragment)localObject).a((LifecycleListener)(HomeActivity)context);
    }
    return (Fragment)localObject;
  }
  
  @Override
  public Object instantiateItem(ViewGroup paramViewGroup, int paramInt)
  {
    return super.instantiateItem(paramViewGroup, paramInt);
  }
  
  @Override
  public void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject)
  {
    // Null only before any adapter has been constructed.
    if (pageViews != null)
    {
      pageViews.remove(((Article)items.get(paramInt)).getStoryId());
      // Outside text mode the page may be the one kept under ALPHABET.
      pageViews.values().remove(paramObject);
      Log.d(this.tag, "Delete item : " + ((Article)items.get(paramInt)).getTitle());
    }
    super.destroyItem(paramViewGroup, paramInt, paramObject);
  }
  
  // Queues the given page and its neighbours for loading, then starts with the first one
  public void queuePreloads(Article paramArticle, int paramInt)
  {
    notifyDataSetChanged();
    // Drops preloads left from the previous position, so only the neighbours of this one are
    // loaded.
    if ((pendingViews != null) && (pendingViews.size() > 0)) {
      pendingViews.clear();
    }
    Object localObject;
    // For a middle position the queue order is current, next, next but one, previous, then the one
    // before that. Example: position 5 of 10 gives 5, 6, 7, 4, 3. Position 2 gives 2, 3, 4, 1, 0.
    if ((paramInt != 0) && (paramInt != items.size() - 1))
    {
      if ((paramInt > 0) && (paramInt < items.size() - 1))
      {
        // Lookups use story ids, which only text mode registers. Anything not found is skipped.
        localObject = (NavigationListener)pageViews.get(paramArticle.getStoryId());
        if (localObject != null) {
          pendingViews.add((NavigationListener)localObject);
        }
        NavigationListener localNavigationListener2 = (NavigationListener)pageViews.get(((Article)items.get(paramInt + 1)).getStoryId());
        if (localNavigationListener2 != null) {
          pendingViews.add(localNavigationListener2);
        }
        if (paramInt + 2 < items.size())
        {
          NavigationListener localNavigationListener4 = (NavigationListener)pageViews.get(((Article)items.get(paramInt + 2)).getStoryId());
          if (localNavigationListener4 != null) {
            pendingViews.add(localNavigationListener4);
          }
        }
        NavigationListener localNavigationListener3 = (NavigationListener)pageViews.get(((Article)items.get(paramInt - 1)).getStoryId());
        if (localNavigationListener3 != null) {
          pendingViews.add(localNavigationListener3);
        }
        if (paramInt - 2 >= 0)
        {
          NavigationListener localNavigationListener5 = (NavigationListener)pageViews.get(((Article)items.get(paramInt - 2)).getStoryId());
          if (localNavigationListener5 != null) {
            pendingViews.add(localNavigationListener5);
          }
        }
      }
    }
    else
    {
      localObject = (NavigationListener)pageViews.get(paramArticle.getStoryId());
      if (localObject != null) {
        pendingViews.add((NavigationListener)localObject);
      }
      NavigationListener localNavigationListener1;
      // At either end only the neighbours the list holds are queued.
      if (paramInt == 0)
      {
        if (paramInt + 1 < items.size()) {
          localNavigationListener1 = (NavigationListener)pageViews.get(((Article)items.get(paramInt + 1)).getStoryId());
          if (localNavigationListener1 != null) {
            pendingViews.add(localNavigationListener1);
          }
        }
        if (paramInt + 2 < items.size()) {
          localNavigationListener1 = (NavigationListener)pageViews.get(((Article)items.get(paramInt + 2)).getStoryId());
          if (localNavigationListener1 != null) {
            pendingViews.add(localNavigationListener1);
          }
        }
      }
      else
      {
        localNavigationListener1 = (NavigationListener)pageViews.get(((Article)items.get(items.size() - 2)).getStoryId());
        if (localNavigationListener1 != null) {
          pendingViews.add(localNavigationListener1);
        }
        if (items.size() >= 3) {
          localNavigationListener1 = (NavigationListener)pageViews.get(((Article)items.get(items.size() - 3)).getStoryId());
          if (localNavigationListener1 != null) {
            pendingViews.add(localNavigationListener1);
          }
        }
      }
    }
    // Starts only the first page. Each story page calls loadPending when it finishes, so pages
    // load one at a time in queue order.
    loadPending();
  }
  
  /**
   * Does nothing when no page is registered under the key.
   */
  public void resetPage(String paramString)
  {
    if (pageViews.get(paramString) != null)
    {
      NavigationListener localNavigationListener = (NavigationListener)pageViews.get(paramString);
      if (localNavigationListener != null) {
        localNavigationListener.onRefresh();
      }
    }
  }
  
  public void setItems(ArrayList<Article> paramArrayList)
  {
    items = paramArrayList;
  }
  
  @Override
  public boolean isViewFromObject(View paramView, Object paramObject)
  {
    return (paramObject != null) && (((Fragment)paramObject).getView() == paramView);
  }
  
  @Override
  public int getCount()
  {
    return items.size();
  }
  
  /**
   * Text mode loads the page only if it has not finished loading. Other modes always reload it.
   */
  public void refreshPage(String paramString)
  {
    NavigationListener localNavigationListener = (NavigationListener)pageViews.get(paramString);
    if (localNavigationListener != null)
    {
      if (AppConfig.viewMode == ViewMode.TEXT_MODE) {
        localNavigationListener.onPrevious();
      } else {
        localNavigationListener.onClose();
      }
    }
  }
  
  @Override
  public void notifyDataSetChanged()
  {
    super.notifyDataSetChanged();
  }
  
  public void refreshTabletPage(String paramString)
  {
    if (pageViews.get(paramString) != null)
    {
      NavigationListener localNavigationListener = (NavigationListener)pageViews.get(paramString);
      if (localNavigationListener != null) {
        localNavigationListener.onClose();
      }
    }
  }
  
  /**
   * Applies only outside text mode, and only to the story page last stored under ALPHABET.
   */
  public void refreshCover()
  {
    if ((AppConfig.viewMode != ViewMode.TEXT_MODE) && (pageViews.get(ALPHABET) != null))
    {
      NavigationListener localNavigationListener = (NavigationListener)pageViews.get(ALPHABET);
      if (localNavigationListener != null) {
        localNavigationListener.onNext();
      }
    }
  }
  
  public ArrayList<Article> getItems()
  {
    return items;
  }
  
  /**
   * items starts empty rather than null, so reads before any adapter exists see zero entries.
   */
  static
  {
    items = new ArrayList<>();
    ReaderPagerAdapter.ALPHABET = "abcdefghijklmnopqrstuvwxyz";
  }
}
