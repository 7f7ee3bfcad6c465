package com.garrotor.amreader.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.fragment.ThanksFragment;
import com.garrotor.amreader.listener.NavigationListener;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.Issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Fragment pager for the pages of one issue. The list, issue and context are static, so page
 * fragments such as CoverFragment read them by position. Constructing another adapter replaces
 * them for every existing page.
 */
public class PageFragmentAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    /**
     * CoverFragment.onCreate reads items.get(position), so this list must hold the page before any
     * fragment for it is created.
     */
    static ArrayList<Article> items = new ArrayList<>();
    static Issue appState;
    static Context context;
    private static HashMap<String, NavigationListener> fragmentMap;
    private static Queue<NavigationListener> pendingQueue;
    public static String alphabet = "abcdefghijklmnopqrstuvwxyz";
    private final String tag = PageFragmentAdapter.class.getSimpleName();

    public PageFragmentAdapter(FragmentManager fm, Context context,
                               ArrayList<Article> items, Issue appState) {
        super(fm);
        this.context = context;
        this.items = items;
        this.appState = appState;
        // Recreated on every construction; the static methods always act on the newest map and
        // queue.
        fragmentMap = new HashMap<String, NavigationListener>();
        pendingQueue = new LinkedList<NavigationListener>();
    }

    /**
     * Opens only the head of the queue; the remaining listeners wait for later calls.
     */
    public static void loadNextPending() {
        if (!pendingQueue.isEmpty()) {
            NavigationListener listener = pendingQueue.poll();
            if (listener != null) {
                listener.onOpen();
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(tag, "Create item : " + items.get(position).getName());
        Article item = items.get(position);
        // A page matching none of the flags gets an empty Fragment.
        Fragment fragment = new Fragment();
        if (item.isSecondaryCover()) {
            fragment = SecondaryCoverFragment.newInstance(position);
        } else if (item.isStory()) {
            fragment = StoryFragment.newInstance(position);
            // Tablets key stories by article id. Phones key every story under the single alphabet
            // value, so the most recently created story replaces the previous entry. That single
            // entry is what the release, resume, pause and stop methods reach.
            if (ReaderApplication.getInstance().isTablet()) {
                fragmentMap
                        .put(item.getArticleId(), (NavigationListener) fragment);
            } else {
                fragmentMap.put(alphabet, (NavigationListener) fragment);
            }
        } else if (item.isThanks()) {
            fragment = ThanksFragment.newInstance();
        } else if (item.isCover()) {
            fragment = CoverFragment.newInstance(position);
        }
        return fragment;
    }

    public Object instantiateItem(android.view.ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(android.view.ViewGroup container, int position, Object object) {
        if (fragmentMap != null) {
            // Removal is by article id, and the page's entry under alphabet goes too.
            fragmentMap.remove(items.get(position).getArticleId());
            fragmentMap.values().remove(object);
            Log.d(tag, "Delete item : " + items.get(position).getName());
        }
        super.destroyItem(container, position, object);
    }

    /**
     * Rebuilds the queue as the selected page, then following pages, then preceding pages, and
     * opens the first. For example, position 5 of 10 queues 5, 6, 7, 4, 3. Position 0 queues 0, 1,
     * 2. Only pages present in fragmentMap are queued.
     */
    public void preloadAround(Article itemSelect, int position) {
        notifyDataSetChanged();
        if (pendingQueue != null && pendingQueue.size() > 0) {
            pendingQueue.clear();
        }
        if (position == 0 || position == items.size() - 1) {
            NavigationListener listener = fragmentMap.get(itemSelect.getArticleId());
            if (listener != null) {
                pendingQueue.add(listener);
            }
            if (position == 0) {
                if (position + 1 < items.size()) {
                    NavigationListener fra1 = fragmentMap.get(items.get(
                            position + 1).getArticleId());
                    if (fra1 != null) {
                        pendingQueue.add(fra1);
                    }
                }
                if (position + 2 < items.size()) {
                    NavigationListener fra2 = fragmentMap.get(items.get(
                            position + 2).getArticleId());
                    if (fra2 != null) {
                        pendingQueue.add(fra2);
                    }
                }

            } else {
                // This branch is reached only with at least two items. The size - 3 page is added
                // only when there are three or more.
                if (items.size() - 2 >= 0) {
                    NavigationListener fra2 = fragmentMap.get(items.get(
                            items.size() - 2).getArticleId());
                    if (fra2 != null) {
                        pendingQueue.add(fra2);
                    }
                }
                if (items.size() - 3 >= 0) {
                    NavigationListener fra1 = fragmentMap.get(items.get(
                            items.size() - 3).getArticleId());
                    if (fra1 != null) {
                        pendingQueue.add(fra1);
                    }
                }
            }
        } else if (position > 0 && position < items.size() - 1) {
            NavigationListener curFragment = fragmentMap.get(itemSelect.getArticleId());
            if (curFragment != null) {
                pendingQueue.add(curFragment);
            }

            NavigationListener nextFragment = fragmentMap.get(items.get(
                    position + 1).getArticleId());
            if (nextFragment != null) {
                pendingQueue.add(nextFragment);
            }
            if (position + 2 < items.size()) {
                NavigationListener nextFragment2 = fragmentMap.get(items.get(
                        position + 2).getArticleId());
                if (nextFragment2 != null) {
                    pendingQueue.add(nextFragment2);
                }
            }
            NavigationListener preFragment = fragmentMap.get(items.get(
                    position - 1).getArticleId());
            if (preFragment != null) {
                pendingQueue.add(preFragment);
            }
            // Position 2 queues 2, 3, 4, 1, 0.
            if (position - 2 >= 0) {
                NavigationListener preFragment2 = fragmentMap.get(items.get(
                        position - 2).getArticleId());
                if (preFragment2 != null) {
                    pendingQueue.add(preFragment2);
                }
            }
        }
        loadNextPending();
    }

    /**
     * The parameter shadows the static alphabet; callers pass the map key to look up.
     */
    public void releaseFragment(String alphabet) {
        if (fragmentMap.get(alphabet) != null) {
            NavigationListener fr = fragmentMap.get(alphabet);
            if (fr != null)
                fr.onRefresh();

        }
    }

    /**
     * Replaces the shared static list that pages read by position.
     */
    public void setItems(ArrayList<Article> items) {
        this.items = items;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (object == null)
            return false;
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    /**
     * Tablets get onPrevious and phones onClose for the same call.
     */
    public void resumeFragment(String alphabet) {
        NavigationListener fr = fragmentMap.get(alphabet);
        if (fr != null) {
            if (ReaderApplication.getInstance().isTablet()) {
                fr.onPrevious();
            } else {
                fr.onClose();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void pauseFragment(String alphabet) {
        if (fragmentMap.get(alphabet) != null) {
            NavigationListener fr = fragmentMap.get(alphabet);
            if (fr != null)
                fr.onClose();

        }
    }

    public void stopCurrent() {
        // Does nothing on tablets.
        if (!ReaderApplication.getInstance().isTablet()) {
            if (fragmentMap.get(alphabet) != null) {
                NavigationListener nextFragment = fragmentMap.get(alphabet);
                if (nextFragment != null)
                    nextFragment.onNext();
            }
        }
    }

    public ArrayList<Article> getItems() {
        return items;
    }
}
