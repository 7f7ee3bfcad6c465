/*
 * Keeps a list of ItemInfo records, one per page the adapter currently holds, each with its
 * adapter object, position, width factor and offset in pager widths. populate decides which pages
 * live around currentItem, and calculatePageOffsets gives them offsets. onLayout places each child
 * at its offset times the client width, and scrolling moves getScrollX on the same scale. Touch
 * handling turns drags into scrollTo calls and, on release, picks a target page that
 * setCurrentItemInternal and smoothScrollTo animate through the scroller, advanced frame by frame
 * in computeScroll. firstLayout defers all scrolling until the first onLayout, and populatePending
 * freezes page changes while a release settles.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A horizontal pager of adapter pages, like the support ViewPager: pages may be narrower than the
 * pager (PagerAdapter.getPageWidth), so several show at once, and the current page sits at the
 * left edge unless the end of the list is reached. Pages within the offscreen limit on each side
 * are kept. A drag moves the pages; on release, a fling travels as far as DualAxisScroller's
 * fling would go and then settles on the nearest page.
 */
public class VelocityViewPager extends ViewGroup {

	static final int[] LAYOUT_ATTRS = new int[] { android.R.attr.layout_gravity };

	/**
	 * Upper bound in milliseconds on any smooth scroll, applied in smoothScrollTo.
	 */
	private static final int MAX_SETTLE_DURATION = 600;
	/**
	 * Minimum drag in dp for a release to count as a fling; init converts it to pixels, e.g. 50 px
	 * at density 2.
	 */
	private static final int MIN_DISTANCE_FOR_FLING = 25;
	private static final int INVALID_POINTER = -1;

	/**
	 * Orders records by adapter position; dataSetChanged re-sorts with it after positions move.
	 */
	private static final Comparator<ItemInfo> BY_INDEX = new Comparator<ItemInfo>() {
		@Override
		public int compare(ItemInfo left, ItemInfo right) {
			return left.index - right.index;
		}
	};

	/**
	 * Quintic ease-out, f(t) = (t-1)^5 + 1: f(0) = 0, f(1) = 1 and f(0.5) = 0.96875, so most of
	 * the distance is covered early in the scroll.
	 */
	private static final Interpolator EASE_OUT = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	PagerAdapter adapter;
	int currentItem;

	/**
	 * Kept pages in ascending index order; the offset, lookup and drag-bound code all depend on
	 * that order.
	 */
	private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
	private DualAxisScroller scroller;
	private DataSetObserver observer;
	private int offscreenPageLimit = 1;
	/**
	 * Scroll bounds in pager widths; they stay unbounded on a side until calculatePageOffsets sees
	 * page 0 or the last page among the kept pages.
	 */
	private float firstOffset = -Float.MAX_VALUE;
	private float lastOffset = Float.MAX_VALUE;
	/**
	 * True from attach until the first onLayout; while it is set, item changes only record
	 * currentItem and request a layout.
	 */
	private boolean firstLayout = true;
	/**
	 * Set around the populate call inside onMeasure, so children are added and removed through the
	 * in-layout methods without asking for another layout.
	 */
	private boolean inLayout;
	/**
	 * While set, populate only updates currentItem and leaves the pages as they are; it is cleared
	 * when the scroll completes or a new touch lands.
	 */
	private boolean populatePending;

	private boolean isBeingDragged;
	private boolean isUnableToDrag;
	private int touchSlop;
	private int minimumVelocity;
	private int maximumVelocity;
	private int flingDistance;
	private float lastMotionX;
	private float initialMotionX;
	private float initialMotionY;
	/**
	 * Id of the pointer whose x drives the drag, or INVALID_POINTER when no drag is being tracked.
	 */
	private int activePointerId = INVALID_POINTER;
	private VelocityTracker velocityTracker;

	public VelocityViewPager(Context context) {
		super(context);
		init();
	}

	public VelocityViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		setFocusable(true);
		Context context = getContext();
		// Every smooth scroll started through the scroller follows the ease-out curve.
		scroller = new DualAxisScroller(context, EASE_OUT);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		// Platform slop and fling velocity limits are already scaled to this display's density.
		flingDistance = (int) (MIN_DISTANCE_FOR_FLING * context.getResources().getDisplayMetrics().density);
		ViewCompat.setAccessibilityDelegate(this, new PagerAccessibilityDelegate(this));
	}

	/**
	 * Drops the pages of the previous adapter and shows the new one's from its first page.
	 */
	public void setAdapter(PagerAdapter newAdapter) {
		// Every kept page is destroyed inside one startUpdate/finishUpdate pair so the old adapter
		// can batch its removals; then position and scroll return to zero.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
			adapter.startUpdate(this);
			for (ItemInfo ii : items) {
				adapter.destroyItem(this, ii.index, ii.item);
			}
			adapter.finishUpdate(this);
			items.clear();
			removeAllViews();
			currentItem = 0;
			scrollTo(0, 0);
		}
		adapter = newAdapter;
		if (adapter != null) {
			// One observer is created lazily and reused for every later adapter; both kinds of
			// change go to dataSetChanged.
			if (observer == null) {
				observer = new DataSetObserver() {
					@Override
					public void onChanged() {
						dataSetChanged();
					}

					@Override
					public void onInvalidated() {
						dataSetChanged();
					}
				};
			}
			adapter.registerDataSetObserver(observer);
			populatePending = false;
			// Before the first layout the width is unknown, so pages are populated in onMeasure
			// instead.
			if (!firstLayout) {
				populate();
			} else {
				requestLayout();
			}
		}
	}

	public PagerAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves to the page, scrolling smoothly once the pager has been laid out.
	 */
	public void setCurrentItem(int item) {
		populatePending = false;
		// Before the first layout the move is an instant jump; after it, the move animates.
		setCurrentItemInternal(item, !firstLayout, false, 0);
	}

	/**
	 * How many pages to keep on each side of the current one; at least 1.
	 */
	public void setOffscreenPageLimit(int limit) {
		if (limit < 1) {
			limit = 1;
		}
		if (limit != offscreenPageLimit) {
			offscreenPageLimit = limit;
			populate();
		}
	}

	private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
		if (adapter == null || adapter.getCount() <= 0) {
			return;
		}
		// Unless always is set, asking for the page already shown does nothing once pages exist; a
		// release that lands back on the same page passes always so it still settles.
		if (!always && currentItem == item && items.size() != 0) {
			return;
		}
		// Out-of-range requests are clamped; e.g. item 7 with 5 pages becomes 4, and -2 becomes 0.
		if (item < 0) {
			item = 0;
		} else if (item >= adapter.getCount()) {
			item = adapter.getCount() - 1;
		}
		// Pages passed over on a long jump stay until the scroll ends.
		if (item > currentItem + offscreenPageLimit || item < currentItem - offscreenPageLimit) {
			for (ItemInfo ii : items) {
				ii.scrolling = true;
			}
		}
		// Without a layout there are no offsets yet; onLayout scrolls to the recorded item later.
		if (firstLayout) {
			currentItem = item;
			requestLayout();
		} else {
			populate(item);
			scrollToItem(item, smoothScroll, velocity);
		}
	}

	/**
	 * The target is the page's offset, clamped to firstOffset..lastOffset, times the client width:
	 * offset 2.5 on a 400 px client gives 1000, but with lastOffset 2.0 it gives 800. A page that
	 * is not kept scrolls to 0.
	 */
	private void scrollToItem(int item, boolean smoothScroll, int velocity) {
		ItemInfo info = infoForPosition(item);
		int destX = 0;
		if (info != null) {
			destX = (int) (getClientWidth() * Math.max(firstOffset, Math.min(info.offset, lastOffset)));
		}
		if (smoothScroll) {
			smoothScrollTo(destX, velocity);
		} else {
			// An instant jump first finishes any running animation, so the animation cannot
			// overwrite the new scroll position.
			completeScroll();
			scrollTo(destX, 0);
		}
	}

	private void smoothScrollTo(int x, int velocity) {
		int sx = getScrollX();
		int dx = x - sx;
		// Already at the target: the scroll is finished and the pages are repopulated, so deferred
		// page changes still happen.
		if (dx == 0) {
			completeScroll();
			populate();
			return;
		}
		int width = getClientWidth();
		int duration;
		velocity = Math.abs(velocity);
		// With a velocity, the distance moved as a fraction of a width is eased through a sine,
		// and the duration is four times the time that distance takes at that speed. E.g. width
		// 400, dx 400, 2000 px/s: ratio 1, sin(0.075π) ≈ 0.233, distance ≈ 246.7, duration 4 × 123
		// = 492 ms.
		if (velocity > 0 && width > 0) {
			float halfWidth = width / 2f;
			float distanceRatio = Math.min(1f, Math.abs(dx) / (float) width);
			float distance = halfWidth + halfWidth * (float) Math.sin((distanceRatio - 0.5f) * 0.3f * Math.PI / 2.0f);
			duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
		} else {
			float pageWidth = Math.max(1f, width * adapter.getPageWidth(currentItem));
			duration = (int) ((Math.abs(dx) / pageWidth + 1) * 100);
		}
		scroller.startScrollWithDuration(sx, 0, dx, 0, Math.min(duration, MAX_SETTLE_DURATION));
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public void computeScroll() {
		// Runs on each drawn frame. While the scroller still moves, the view scrolls to its
		// current x and asks for another frame; once it stops, completeScroll applies any deferred
		// populate.
		if (!scroller.isFinished() && scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			if (getScrollX() != x) {
				scrollTo(x, 0);
			}
			ViewCompat.postInvalidateOnAnimation(this);
			return;
		}
		completeScroll();
	}

	/**
	 * Ends any scroll at its final position and drops the pages kept only for it.
	 */
	private void completeScroll() {
		// A pending populate from a release counts as needed work; the flag is cleared before
		// populate runs, because populate returns early while the flag is set.
		boolean needPopulate = populatePending;
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
			int x = scroller.getCurrX();
			if (getScrollX() != x) {
				scrollTo(x, 0);
			}
		}
		populatePending = false;
		// Pages kept only for a long jump lose that mark here, so the following populate can
		// destroy them.
		for (ItemInfo ii : items) {
			if (ii.scrolling) {
				needPopulate = true;
				ii.scrolling = false;
			}
		}
		if (needPopulate) {
			populate();
		}
	}

	/**
	 * Zero before measurement; populate then treats the width needed on each side as zero.
	 */
	private int getClientWidth() {
		return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
	}

	/**
	 * The adapter is asked where each kept object now sits. Unchanged objects are skipped,
	 * POSITION_NONE objects are destroyed, and moved objects take their new index; the current
	 * page follows its object.
	 */
	void dataSetChanged() {
		int count = adapter.getCount();
		// Populate anyway when fewer pages are kept than the 2 × limit + 1 window and the adapter
		// has more; e.g. limit 1 with one kept page and 5 pages in the adapter.
		boolean needPopulate = items.size() < offscreenPageLimit * 2 + 1 && items.size() < count;
		int newCurrentItem = currentItem;
		adapter.startUpdate(this);
		for (int i = 0; i < items.size(); i++) {
			ItemInfo ii = items.get(i);
			int newPosition = adapter.getItemPosition(ii.item);
			if (newPosition == PagerAdapter.POSITION_UNCHANGED) {
				continue;
			}
			if (newPosition == PagerAdapter.POSITION_NONE) {
				items.remove(i);
				// Steps back so the loop next reads the element that slid into this slot.
				i--;
				adapter.destroyItem(this, ii.index, ii.item);
				needPopulate = true;
				if (currentItem == ii.index) {
					// When the current page was removed, the pager stays at the same index,
					// clamped to the new count.
					newCurrentItem = Math.max(0, Math.min(currentItem, count - 1));
				}
				continue;
			}
			if (ii.index != newPosition) {
				if (ii.index == currentItem) {
					newCurrentItem = newPosition;
				}
				ii.index = newPosition;
				needPopulate = true;
			}
		}
		adapter.finishUpdate(this);
		// Index changes can break the ordering the other code depends on, so the list is sorted
		// again.
		Collections.sort(items, BY_INDEX);
		if (newCurrentItem >= count) {
			newCurrentItem = Math.max(0, count - 1);
			needPopulate = true;
		}
		if (needPopulate) {
			// A zero width factor makes the next populate copy each page's width from its record
			// again.
			for (int i = 0; i < getChildCount(); i++) {
				PagerLayoutParams lp = (PagerLayoutParams) getChildAt(i).getLayoutParams();
				if (!lp.decor) {
					lp.widthFactor = 0f;
				}
			}
			// always is true so the pager repositions even when the index did not change.
			setCurrentItemInternal(newCurrentItem, false, true, 0);
			requestLayout();
		}
	}

	void populate() {
		populate(currentItem);
	}

	/**
	 * Makes the adapter hold the pages around newCurrentItem: at least two pager widths on each
	 * side and offscreenPageLimit pages, destroying the pages further away.
	 */
	void populate(int newCurrentItem) {
		// The old current record is found before currentItem changes, so calculatePageOffsets can
		// chain the new offsets from it.
		ItemInfo oldCurrentInfo = null;
		if (currentItem != newCurrentItem) {
			oldCurrentInfo = infoForPosition(currentItem);
			currentItem = newCurrentItem;
		}
		// currentItem is already updated at this point, so a pending release still records its
		// target page.
		if (adapter == null || populatePending) {
			return;
		}
		adapter.startUpdate(this);
		int count = adapter.getCount();
		// Window of positions always kept; e.g. limit 1, current 3 and 10 pages give 2..4.
		int startPos = Math.max(0, currentItem - offscreenPageLimit);
		int endPos = Math.min(count - 1, currentItem + offscreenPageLimit);

		int curIndex;
		ItemInfo curItem = null;
		// Finds the first record at or after currentItem; curIndex is where the current record
		// sits, or where it must be inserted.
		for (curIndex = 0; curIndex < items.size(); curIndex++) {
			ItemInfo ii = items.get(curIndex);
			if (ii.index >= currentItem) {
				if (ii.index == currentItem) {
					curItem = ii;
				}
				break;
			}
		}
		if (curItem == null && count > 0) {
			curItem = addNewItem(currentItem, curIndex);
		}

		if (curItem != null) {
			int clientWidth = getClientWidth();
			float extraWidthLeft = 0f;
			int itemIndex = curIndex - 1;
			ItemInfo ii = itemIndex >= 0 ? items.get(itemIndex) : null;
			// The left side needs two pager widths minus the current page's own width, plus the
			// left padding as a fraction of the width; e.g. a current page of scale 0.5 with no
			// padding needs 1.5.
			float leftWidthNeeded = clientWidth <= 0 ? 0 : 2f - curItem.scale + (float) getPaddingLeft() / clientWidth;
			for (int pos = currentItem - 1; pos >= 0; pos--) {
				// Once enough width is covered and pos is left of the window, kept pages are
				// destroyed unless a long jump still scrolls over them. Otherwise existing pages
				// add their width and missing ones are created.
				if (extraWidthLeft >= leftWidthNeeded && pos < startPos) {
					if (ii == null) {
						break;
					}
					if (pos == ii.index && !ii.scrolling) {
						items.remove(itemIndex);
						adapter.destroyItem(this, pos, ii.item);
						itemIndex--;
						// Each removal left of the current page moves the current record one slot
						// down in the list.
						curIndex--;
						ii = itemIndex >= 0 ? items.get(itemIndex) : null;
					}
				} else if (ii != null && pos == ii.index) {
					extraWidthLeft += ii.scale;
					itemIndex--;
					ii = itemIndex >= 0 ? items.get(itemIndex) : null;
				} else {
					ii = addNewItem(pos, itemIndex + 1);
					extraWidthLeft += ii.scale;
					// Each insertion left of the current page moves the current record one slot
					// up; itemIndex already points at the next page further left.
					curIndex++;
					ii = itemIndex >= 0 ? items.get(itemIndex) : null;
				}
			}

			float extraWidthRight = curItem.scale;
			itemIndex = curIndex + 1;
			ii = itemIndex < items.size() ? items.get(itemIndex) : null;
			// The right side starts with the current page's own width already counted and needs
			// two widths plus the right padding.
			float rightWidthNeeded = clientWidth <= 0 ? 0 : 2f + (float) getPaddingRight() / clientWidth;
			for (int pos = currentItem + 1; pos < count; pos++) {
				if (extraWidthRight >= rightWidthNeeded && pos > endPos) {
					if (ii == null) {
						break;
					}
					if (pos == ii.index && !ii.scrolling) {
						items.remove(itemIndex);
						adapter.destroyItem(this, pos, ii.item);
						// After a removal the next record slides into itemIndex, so the index
						// stays where it is.
						ii = itemIndex < items.size() ? items.get(itemIndex) : null;
					}
				} else if (ii != null && pos == ii.index) {
					extraWidthRight += ii.scale;
					itemIndex++;
					ii = itemIndex < items.size() ? items.get(itemIndex) : null;
				} else {
					ii = addNewItem(pos, itemIndex);
					itemIndex++;
					extraWidthRight += ii.scale;
					ii = itemIndex < items.size() ? items.get(itemIndex) : null;
				}
			}
			calculatePageOffsets(curItem, curIndex, oldCurrentInfo);
		}

		// Tells the adapter which object is now the main page; with an empty adapter it is given
		// null.
		adapter.setPrimaryItem(this, currentItem, curItem != null ? curItem.item : null);
		adapter.finishUpdate(this);

		// Every child's childIndex is refreshed; new pages also take their width factor and
		// position from their record so onMeasure can size them.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			PagerLayoutParams lp = (PagerLayoutParams) child.getLayoutParams();
			lp.childIndex = i;
			if (!lp.decor && lp.widthFactor == 0f) {
				ItemInfo info = infoForChild(child);
				if (info != null) {
					lp.widthFactor = info.scale;
					lp.position = info.index;
				}
			}
		}
	}

	private ItemInfo addNewItem(int position, int index) {
		ItemInfo ii = new ItemInfo();
		ii.index = position;
		ii.item = adapter.instantiateItem(this, position);
		ii.scale = adapter.getPageWidth(position);
		// An index outside the list appends the record; otherwise it is inserted so the list stays
		// sorted.
		if (index < 0 || index >= items.size()) {
			items.add(ii);
		} else {
			items.add(index, ii);
		}
		return ii;
	}

	/**
	 * Lays the offsets (in pager widths) of the kept pages out from the current one, keeping the
	 * current one where it was relative to the previous current page.
	 */
	private void calculatePageOffsets(ItemInfo curItem, int curIndex, ItemInfo oldCurInfo) {
		int count = adapter.getCount();
		// Moving right from the old current page, offsets are chained from the old page's end
		// through each position up to the new current one. getPageWidth fills in the positions
		// that are not kept, so the new page stays where it already appears on screen.
		if (oldCurInfo != null) {
			int oldCurPosition = oldCurInfo.index;
			if (oldCurPosition < curItem.index) {
				int itemIndex = 0;
				float offset = oldCurInfo.offset + oldCurInfo.scale;
				for (int pos = oldCurPosition + 1; pos <= curItem.index && itemIndex < items.size(); pos++) {
					ItemInfo ii = items.get(itemIndex);
					while (pos > ii.index && itemIndex < items.size() - 1) {
						itemIndex++;
						ii = items.get(itemIndex);
					}
					while (pos < ii.index) {
						offset += adapter.getPageWidth(pos);
						pos++;
					}
					ii.offset = offset;
					offset += ii.scale;
				}
			} else if (oldCurPosition > curItem.index) {
				int itemIndex = items.size() - 1;
				float offset = oldCurInfo.offset;
				for (int pos = oldCurPosition - 1; pos >= curItem.index && itemIndex >= 0; pos--) {
					ItemInfo ii = items.get(itemIndex);
					while (pos < ii.index && itemIndex > 0) {
						itemIndex--;
						ii = items.get(itemIndex);
					}
					while (pos > ii.index) {
						offset -= adapter.getPageWidth(pos);
						pos--;
					}
					offset -= ii.scale;
					ii.offset = offset;
				}
			}
		}

		// Offsets then spread out from the current page to both sides. lastOffset is the last
		// page's end minus one width, so that page lines up with the right edge; e.g. a last page
		// at 4 with scale 0.5 gives 3.5.
		float offset = curItem.offset;
		int pos = curItem.index - 1;
		firstOffset = curItem.index == 0 ? curItem.offset : -Float.MAX_VALUE;
		lastOffset = curItem.index == count - 1 ? curItem.offset + curItem.scale - 1 : Float.MAX_VALUE;
		for (int i = curIndex - 1; i >= 0; i--, pos--) {
			ItemInfo ii = items.get(i);
			while (pos > ii.index) {
				offset -= adapter.getPageWidth(pos--);
			}
			offset -= ii.scale;
			ii.offset = offset;
			if (ii.index == 0) {
				firstOffset = offset;
			}
		}
		offset = curItem.offset + curItem.scale;
		pos = curItem.index + 1;
		for (int i = curIndex + 1; i < items.size(); i++, pos++) {
			ItemInfo ii = items.get(i);
			while (pos < ii.index) {
				offset += adapter.getPageWidth(pos++);
			}
			if (ii.index == count - 1) {
				lastOffset = offset + ii.scale - 1;
			}
			ii.offset = offset;
			offset += ii.scale;
		}
		// A list narrower than the pager does not scroll.
		if (lastOffset < firstOffset) {
			lastOffset = firstOffset;
		}
	}

	/**
	 * Linear search matching each kept object to the view through adapter.isViewFromObject; null
	 * for decor or stale children.
	 */
	private ItemInfo infoForChild(View child) {
		for (ItemInfo ii : items) {
			if (adapter.isViewFromObject(child, ii.item)) {
				return ii;
			}
		}
		return null;
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : items) {
			if (ii.index == position) {
				return ii;
			}
		}
		return null;
	}

	/**
	 * The kept page whose span holds the given scroll position (in pager widths), or the nearest
	 * end of the kept pages.
	 */
	private ItemInfo infoForOffset(float scrollOffset) {
		// E.g. pages at 0 (0.5 wide), 0.5 (0.5) and 1.0 (1.0): offset 0.7 gives the second page,
		// -0.2 the first, and 3.0 the last.
		ItemInfo last = null;
		for (ItemInfo ii : items) {
			if (last == null && scrollOffset < ii.offset) {
				return ii;
			}
			if (scrollOffset < ii.offset + ii.scale) {
				return ii;
			}
			last = ii;
		}
		return last;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Parameters of any other type are replaced by default pager parameters.
		if (!checkLayoutParams(params)) {
			params = generateLayoutParams(params);
		}
		// During onMeasure's populate the child is added without requesting a layout and marked,
		// so onLayout measures it at its width factor.
		if (inLayout) {
			((PagerLayoutParams) params).needsMeasure = true;
			addViewInLayout(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	public void removeView(View view) {
		if (inLayout) {
			removeViewInLayout(view);
		} else {
			super.removeView(view);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new PagerLayoutParams();
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return generateDefaultLayoutParams();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof PagerLayoutParams;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new PagerLayoutParams(getContext(), attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach makes the next layout snap to currentItem instead of animating.
		firstLayout = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The pager takes the size its parent offers; the pages do not affect it.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int childWidthSize = getClientWidth();
		int childHeightSize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY);

		// populate runs here because the width first becomes known at this point.
		inLayout = true;
		populate();
		inLayout = false;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				PagerLayoutParams lp = (PagerLayoutParams) child.getLayoutParams();
				// Pages get their share of the client width, e.g. 0.5 of 400 px is 200 px; decor
				// children get the full width.
				int childWidth = lp.decor ? childWidthSize : (int) (childWidthSize * lp.widthFactor);
				child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), childHeightSpec);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A width change moves every page offset in pixels, so the current page is snapped back
		// into place at once.
		if (w != oldw && !firstLayout) {
			completeScroll();
			scrollToItem(currentItem, false, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childWidth = r - l - getPaddingLeft() - getPaddingRight();
		int childHeightSize = b - t - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			PagerLayoutParams lp = (PagerLayoutParams) child.getLayoutParams();
			if (lp.decor) {
				child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
				continue;
			}
			ItemInfo ii = infoForChild(child);
			if (ii == null) {
				continue;
			}
			if (lp.needsMeasure) {
				lp.needsMeasure = false;
				child.measure(MeasureSpec.makeMeasureSpec((int) (childWidth * lp.widthFactor), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY));
			}
			// E.g. left padding 10, width 400 and offset 1.5 place the child at x = 610; scrolling
			// then shifts it into view.
			int childLeft = getPaddingLeft() + (int) (childWidth * ii.offset);
			child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
		// The first layout only now has offsets, so it jumps to the page recorded earlier.
		if (firstLayout) {
			scrollToItem(currentItem, false, 0);
		}
		firstLayout = false;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (adapter == null) {
			return false;
		}
		int width = getClientWidth();
		int scrollX = getScrollX();
		if (direction < 0) {
			// When the first page is not kept, firstOffset is -Float.MAX_VALUE, so scrolling left
			// is reported as possible; the right side works the same with lastOffset.
			return scrollX > (int) (width * firstOffset);
		} else if (direction > 0) {
			return scrollX < (int) (width * lastOffset);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// Up or cancel ends the tracking and leaves the event to the children.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			endDrag();
			return false;
		}
		// After the down event, an active drag takes the rest of the gesture and a refused one
		// lets it pass through untouched.
		if (action != MotionEvent.ACTION_DOWN) {
			if (isBeingDragged) {
				return true;
			}
			if (isUnableToDrag) {
				return false;
			}
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastMotionX = initialMotionX = ev.getX();
				initialMotionY = ev.getY();
				activePointerId = ev.getPointerId(0);
				isUnableToDrag = false;
				if (!scroller.isFinished()) {
					// A touch during a settle catches the pages where they are.
					scroller.abortAnimation();
					populatePending = false;
					populate();
					startDrag();
				} else {
					completeScroll();
					isBeingDragged = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				checkDragStart(ev);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				onSecondaryPointerUp(ev);
				break;
		}
		trackVelocity(ev);
		// Returning true sends the rest of the gesture to onTouchEvent and cancels it for the
		// child.
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null || adapter.getCount() == 0) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A touch on the pager itself stops any settle and applies the pending page
				// changes at once.
				scroller.abortAnimation();
				populatePending = false;
				populate();
				lastMotionX = initialMotionX = ev.getX();
				initialMotionY = ev.getY();
				activePointerId = ev.getPointerId(0);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!isBeingDragged) {
					checkDragStart(ev);
				} else {
					int index = ev.findPointerIndex(activePointerId);
					if (index >= 0) {
						performDrag(ev.getX(index));
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isBeingDragged) {
					// Velocity in px/s, capped at the platform maximum.
					velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
					int velocity = (int) velocityTracker.getXVelocity(activePointerId);
					int index = ev.findPointerIndex(activePointerId);
					float x = index >= 0 ? ev.getX(index) : lastMotionX;
					int target = determineTargetPage(velocity, (int) (x - initialMotionX));
					// The pages are kept as they are until the settle ends.
					populatePending = true;
					setCurrentItemInternal(target, true, true, velocity);
					endDrag();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (isBeingDragged) {
					// A cancelled drag animates back to the current page.
					scrollToItem(currentItem, true, 0);
					endDrag();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN: {
				// A new finger takes over the drag from its own x.
				int index = ev.getActionIndex();
				lastMotionX = ev.getX(index);
				activePointerId = ev.getPointerId(index);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				onSecondaryPointerUp(ev);
				int index = ev.findPointerIndex(activePointerId);
				if (index >= 0) {
					lastMotionX = ev.getX(index);
				}
				break;
		}
		// Once the pager has an adapter with pages, every event is consumed, so the rest of the
		// gesture keeps arriving here.
		return true;
	}

	/**
	 * A move past the touch slop, more sideways than up or down, starts a drag; a mostly vertical
	 * one gives the gesture up to the parent.
	 */
	private void checkDragStart(MotionEvent ev) {
		int index = ev.findPointerIndex(activePointerId);
		if (index < 0) {
			return;
		}
		float x = ev.getX(index);
		float dx = x - lastMotionX;
		float xDiff = Math.abs(dx);
		float yDiff = Math.abs(ev.getY(index) - initialMotionY);
		// E.g. slop 16, dx 30 and dy 10: 30 > 16 and 15 > 10, so a drag starts. With dy 20 it does
		// not, and a dy above 16 refuses the drag.
		if (xDiff > touchSlop && xDiff * 0.5f > yDiff) {
			startDrag();
			// lastMotionX is set at the slop boundary, so the first step moves only the distance
			// past the slop: down at 100 and now at 130 with slop 16 sets 116, a 14 px move.
			lastMotionX = dx > 0 ? initialMotionX + touchSlop : initialMotionX - touchSlop;
			performDrag(x);
		} else if (yDiff > touchSlop) {
			isUnableToDrag = true;
		}
	}

	private void startDrag() {
		isBeingDragged = true;
		if (getParent() != null) {
			// Stops ancestors from intercepting the rest of this gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endDrag() {
		isBeingDragged = false;
		isUnableToDrag = false;
		activePointerId = INVALID_POINTER;
		if (velocityTracker != null) {
			// The tracker is recycled at the end of each gesture; trackVelocity obtains a new one
			// on demand.
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		int pointerIndex = ev.getActionIndex();
		if (ev.getPointerId(pointerIndex) == activePointerId) {
			// The other of the first two pointers becomes the active one. The tracker is cleared
			// so the lifted finger's motion does not count in the velocity.
			int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			lastMotionX = ev.getX(newPointerIndex);
			activePointerId = ev.getPointerId(newPointerIndex);
			if (velocityTracker != null) {
				velocityTracker.clear();
			}
		}
	}

	private void performDrag(float x) {
		// A finger moving left gives a positive delta and scrolls toward later pages.
		float deltaX = lastMotionX - x;
		lastMotionX = x;
		int width = getClientWidth();
		float scrollX = getScrollX() + deltaX;
		// A drag stays between the first and last kept pages' offsets, and the list ends limit it
		// further when they are known.
		float leftBound = width * Math.max(firstOffset, items.isEmpty() ? 0 : items.get(0).offset);
		float rightBound = width * Math.min(lastOffset, items.isEmpty() ? 0 : items.get(items.size() - 1).offset);
		if (scrollX < leftBound) {
			scrollX = leftBound;
		} else if (scrollX > rightBound) {
			scrollX = rightBound;
		}
		// The fraction lost when casting to int is carried in lastMotionX so slow drags do not
		// drift; e.g. 100.6 scrolls to 100 and carries 0.6.
		lastMotionX += scrollX - (int) scrollX;
		scrollTo((int) scrollX, getScrollY());
	}

	/**
	 * A fling goes to the page where the scroller's fling from here would stop. A slow release
	 * settles on the page most of whose span is on screen at the left edge.
	 */
	private int determineTargetPage(int velocity, int deltaX) {
		int width = getClientWidth();
		if (width <= 0 || items.isEmpty()) {
			return currentItem;
		}
		float scrollX = getScrollX();
		// A fling needs both the distance and the speed above their minimums.
		if (Math.abs(deltaX) > flingDistance && Math.abs(velocity) > minimumVelocity) {
			// Runs a throwaway fling from the current scroll, with the velocity negated because a
			// leftward finger scrolls right and bounded by the kept pages. It reads where the
			// fling would stop, then aborts it.
			scroller.startFling(getScrollX(), 0, -velocity, 0, (int) (width * Math.max(firstOffset, items.get(0).offset)),
					(int) (width * Math.min(lastOffset, items.get(items.size() - 1).offset)), 0, 0);
			scrollX = scroller.getFinalX();
			scroller.abortAnimation();
		}
		ItemInfo ii = infoForOffset(scrollX / width);
		// pageOffset is how far through its page the point lies; past half goes to the next page,
		// capped at the last kept one. E.g. a page at 1.0 with scale 1 and a position of 1.6 gives
		// 0.6, so the next page.
		float pageOffset = (scrollX / width - ii.offset) / ii.scale;
		return pageOffset > 0.5f ? Math.min(ii.index + 1, items.get(items.size() - 1).index) : ii.index;
	}
}
