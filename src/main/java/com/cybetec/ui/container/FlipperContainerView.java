/*
 * Shows one child page of a flipper node at a time and switches pages by sliding the current and
 * next page views with scrollTo. A switch runs onDragStart, which picks the next item and sets up
 * DragInfo and the drag mode, then onDrag for each finger delta. It continues with onDragEnd,
 * which jumps straight to the end or animates with a ScrollThread, and ends with onDragFinished,
 * which commits or drops the next page; fling runs the same sequence without a finger.
 * mCurrentItem, mNextItem, the drag offsets and mIsPageDragAnim are shared across these calls, and
 * a non-null mNextItem marks a switch in progress. Every page change saves the scroll position,
 * notifies linked panels, sends analytics and may restart the auto-advance timer in mHandler.
 */
package com.cybetec.ui.container;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.Pair;
import android.view.View;
import android.widget.EdgeEffect;

import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerFlipper;
import com.cybetec.ui.DragInfo;
import com.cybetec.ui.Environment;
import com.cybetec.ui.anim.AnimationListener;
import com.cybetec.ui.anim.AnimationThread;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.thread.BackgroundThread;

import java.util.ArrayList;
import java.util.List;

public class FlipperContainerView extends UIContainerView  implements ILifeCycle{

	/**
	 * Screen directions of a flip; each node type (0 to 3) maps "next" and "previous" onto two of
	 * them.
	 */
	public static final int FLIP_LEFT = 0;
	public static final int FLIP_RIGHT = 1;
	public static final int FLIP_TOP = 2;
	public static final int FLIP_BOTTOM = 3;
	
	/**
	 * DRAG_BOTH moves both pages together, DRAG_CURRENT slides only the current page and DRAG_NEXT
	 * only the incoming one; the latter two are used only with pageSliding.
	 */
	private static final int DRAG_BOTH = 0;
	private static final int DRAG_CURRENT = 1;
	private static final int DRAG_NEXT = 2;
	
	private boolean mIsDeleted;
	
	private final UINodeContainerFlipper mNode;
	
	private int mItemsCount;
	private final List<Item> mItems = new ArrayList<Item>();
	
	/**
	 * mCurrentItem stays null until createViews finds a page; mNextItem is non-null only while a
	 * switch is in progress.
	 */
	private Item mCurrentItem;
	private Item mNextItem;
	
	/**
	 * mDragX/mDragY hold the current scroll offset of the switch; mLastDragX/mLastDragY keep the
	 * previous value so onDragEnd can judge the release speed.
	 */
	private DragInfo mDragInfo;
	private int mDragX, mDragY;
	private int mLastDragX, mLastDragY;
	private int mDragMode;
	private int mPageWidth;
	private int mPageHeight;
	
	/**
	 * mEdgeGlow points at the left or right glow while pulling past a non-cyclic end; while it is
	 * non-null, onDrag and onDragEnd drive the glow instead of the pages.
	 */
	private EdgeEffect mEdgeGlow;
	private EdgeEffect mEdgeGlowLeft;
	private EdgeEffect mEdgeGlowRight;
	
	/**
	 * True while a ScrollThread animates; it blocks onDragStart and the auto-advance step.
	 */
	private boolean mIsPageDragAnim;
	private boolean mCyclic;
	/**
	 * True between loadStaticImages and unloadStaticImages, so updatePageVisibility also calls
	 * onScreenChanged.
	 */
	private boolean mNeedLoadImages;
	
	/**
	 * The auto-advance step. It skips when the view is deleted, animating or mid-switch. It forces
	 * mCyclic on so the wrap from last to first counts as forward, then restores it. For example,
	 * with 4 items and current 3, displayChild(0) sees 3-0 == 4-1, so isNext is true.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mIsDeleted || mIsPageDragAnim || mNextItem != null) {
				return;
			}
			boolean cyclic = mCyclic;
			mCyclic = true;
			if (mCurrentItem.index == mItemsCount - 1) {
				displayChild(0);
			} else {
				displayChild(mCurrentItem.index + 1);
			}
			mCyclic = cyclic;
		}
	};
	
	/**
	 * index counts only container children, so it can differ from the node's position in
	 * mNode.childs.
	 */
	private class Item {
		final int index;
		final UIContainerView view;
		final String articleId;
		
		public Item(int index, UIContainerView view, String articleId) {
			this.index = index;
			this.view = view;
			this.articleId = articleId;
		}
	}

	public FlipperContainerView(Context context, UINodeContainerFlipper node, PageContainerView pageView) {
		super(context, node, pageView);
		
		mNode = node;
		mPageWidth = mNode.rect.width();
		mPageHeight = mNode.rect.height();
		mCyclic = mNode.cyclic;
		
		setMeasureAllChildren(true);
		
		mEdgeGlowLeft = new EdgeEffect(context);
		mEdgeGlowRight = new EdgeEffect(context);
	}
	
	@Override
	public void createViews() {
		super.createViews();
		int index = 0;
		// Only UINodeContainer children become pages, each wrapped in a SimpleContainerView; other
		// nodes are skipped and take no index.
		for (UINode subnode : mNode.childs) {
			if (subnode instanceof UINodeContainer) {
				UINodeContainer node = (UINodeContainer)subnode;
				UIContainerView view = new SimpleContainerView(mContext, node, mPageView);
				view.createViews();
				addView(view);
				mItems.add(new Item(index++, view, node.articleId));
			}
		}
		mItemsCount = mItems.size();
		// With no items, mCurrentItem stays null and displayChild and onDragStart return early.
		if (mItemsCount > 0) {
			displayFirstChild();
		}
	}

	@Override
	public void onDelete() {
		mIsDeleted = true;
		mHandler.removeMessages(0);
	}
	
	public int getPanelId() {
		return mNode.panelId;
	}
	
	public String getPanelArticle() {
		return mNode.articleId;
	}

	public View getCurrentView() {
		if (mCurrentItem != null) {
			return mCurrentItem.view;
		}
		return null;
	}
	
	@Override
	public int getBaseline() {
		View child = getCurrentView();
		return child != null ? child.getBaseline() : super.getBaseline();
	}
	
	/**
	 * The corrected index is written back into the node. onPageChanged is posted 100 ms later
	 * rather than called here.
	 */
	private void displayFirstChild() {
		// An index out of range (the page build may leave -1) is reset to 0.
		if (mNode.displayChild > mItemsCount - 1 || mNode.displayChild < 0) {
			mNode.displayChild = 0;
		}
		mCurrentItem = mItems.get(mNode.displayChild);
		updatePageVisibility();
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				onPageChanged();
			}}, 100);
	}
	
	private void displayChild(int childIndex) {
		
		// Ignores the request when nothing is shown or another switch is still in progress.
		if (mCurrentItem == null || mNextItem != null) {
			return;
		}
		
		if (childIndex < 0) {
			childIndex = 0;
		}
		
		if (childIndex >= mItemsCount) {
			childIndex = mItemsCount - 1;
		}
		
		if (mCurrentItem.index == childIndex) {
			return;
		}
		
		boolean isNext = childIndex > mCurrentItem.index;
		
		// Wrapping between the two ends is treated as one step: with 5 items, going from index 4
		// to 0 flips forward and from 0 to 4 flips back.
		if (mCyclic) {
			if (mCurrentItem.index - childIndex == mItemsCount - 1) {
				// switch from last page to 0
				isNext = true;
			} else if (childIndex - mCurrentItem.index == mItemsCount - 1) {
				// switch from first page to last
				isNext = false;
			}
		}
		
		int direction;
		
		// Type 0 moves forward with FLIP_LEFT, 1 with FLIP_RIGHT, 2 with FLIP_TOP and any other
		// type with FLIP_BOTTOM.
		switch (mNode.type)	{
			case 0: {
				direction = isNext ? FLIP_LEFT : FLIP_RIGHT;
				break;
			}
			case 1: {
				direction = isNext ? FLIP_RIGHT : FLIP_LEFT;
				break;
			}
			case 2: {
				direction = isNext ? FLIP_TOP : FLIP_BOTTOM;
				break;
			}
			default: {
				direction = isNext ? FLIP_BOTTOM : FLIP_TOP;
				break;
			}
		}
		
		// The target index is passed explicitly, so getNextItemByDirection is not consulted.
		fling(direction, childIndex);
		
	}
	
	public void displayPageByNumber(int pageNum) {
		// Takes a 1-based page number.
		displayChild(pageNum - 1);
	}
	
	/**
	 * Returns the target index, -1 for none, -2 at a horizontal end of a continuous flipper, or -3
	 * at a horizontal end of a non-cyclic one. prevHelper is set only for types 0 and 1, so
	 * vertical flippers never return -2 or -3.
	 */
	private int getNextItemByDirection(int direction)
	{
		
		final boolean first = mCurrentItem.index == 0;
		final boolean last = mCurrentItem.index == mItemsCount - 1;
		
		boolean prev = false;
		boolean next = false;
		boolean prevHelper = false;
		
		switch (mNode.type) {
	        case 0: {
	        	if (direction == FLIP_LEFT) {
	        		next = true;
	        		prevHelper = last;
	        	} else if (direction == FLIP_RIGHT) {
	        		prev = true;
	        		prevHelper = first;
	        	} 
	        	break;
	        }
	        case 1: {
	        	if (direction == FLIP_LEFT) {
	        		prev = true;
	        		prevHelper = first;
	        	} else if (direction == FLIP_RIGHT) {
	        		next = true;
	        		prevHelper = last;
	        	} 
	        	break;
	        }
	        case 2: {
	        	if (direction == FLIP_TOP) {
	        		next = true;
	        	} else if (direction == FLIP_BOTTOM) {
	        		prev = true;
	        	} 
	        	break;
	        }
	        case 3: {
	        	if (direction == FLIP_TOP) {
	        		prev = true;
	        	} else if (direction == FLIP_BOTTOM) {
	        		next = true;
	        	} 
	        	break;
	        }
	        default: {
	        	break;
	        }
		}
		
		// continuous is checked before cyclic. A cyclic, non-continuous flipper falls through to
		// the wrap below.
		if (prevHelper) {
			if (mNode.continuous) {
				return -2;
			}
			if (!mNode.cyclic) {
				return -3;
			}
		}
		
		int nextValue = -1;
		
		if (next) {
			if (last && mNode.cyclic) {
				nextValue = 0;
			} else {
				nextValue = mCurrentItem.index + 1;
			}
		} else if (prev) {
			if (first && mNode.cyclic) {
				nextValue = mItemsCount - 1;
			} else {
				nextValue = mCurrentItem.index - 1;
			}
		}
		
		// For example, a single cyclic item flipping next yields 0, which equals the current index
		// and becomes -1.
		if (nextValue < 0 || nextValue >= mItemsCount || nextValue == mCurrentItem.index) {
			nextValue = -1;
		}
		
		return nextValue;
	}
	
	public void fling(int direction) {
		fling(direction, -1);
	}
	
	public void fling(int direction, int nextPage) {
		nextPage = onDragStart(direction, nextPage);
		if (nextPage < 0) {
			return;
		}
		// Leaves onDragEnd a one-pixel move toward DragInfo.side to judge from; the offsets
		// themselves are still 0.
		if (mDragInfo != null) {
			switch (mDragInfo.side) {
				case DragInfo.LEFT: {
					mLastDragX = mDragX - 1;
					break;
				}
				case DragInfo.RIGHT: {
					mLastDragX = mDragX + 1;
					break;
				}
				case DragInfo.TOP: {
					mLastDragY = mDragY - 1;
					break;
				}
				case DragInfo.BOTTOM: {
					mLastDragY = mDragY + 1;
					break;
				}
				default: {
					break;
				}
			}
		}
		onDragEnd();
	}
	
	/**
	 * Returns the chosen index or a negative code. When it returns 0 or more, onDragEnd must
	 * follow, since mDragInfo and mNextItem or mEdgeGlow are now set.
	 */
	public int onDragStart(int direction, int nextPage) {
		
		if (mCurrentItem == null || mIsPageDragAnim) {
			return nextPage;
		}
		
		if (nextPage == -1) {
			nextPage = getNextItemByDirection(direction);
		}
		
		// Flipping left at the end pulls the right-edge glow, and any other direction pulls the
		// left one. Returning 0 lets fling go on to onDragEnd, which releases the glow.
		if (nextPage == -3) {
			mEdgeGlow = (direction == FLIP_LEFT) ? mEdgeGlowRight : mEdgeGlowLeft;
			return 0;
		}
		
		if (nextPage < 0) {
			return nextPage;
		}
		
		// Setting mNextItem marks the switch in progress, and updatePageVisibility makes that page
		// visible.
		mNextItem = mItems.get(nextPage);
		
		updatePageVisibility();
		
		mDragInfo = new DragInfo();
		
		switch (direction) {
			case FLIP_LEFT: {
				mDragInfo.distance = mPageWidth;
				mDragInfo.side = DragInfo.LEFT;
				break;
			}
			case FLIP_RIGHT: {
				mDragInfo.distance = mPageWidth;
				mDragInfo.side = DragInfo.RIGHT;
				break;
			}
			case FLIP_TOP: {
				mDragInfo.distance = mPageHeight;
				mDragInfo.side = DragInfo.TOP;
				break;
			}
			case FLIP_BOTTOM: {
				mDragInfo.distance = mPageHeight;
				mDragInfo.side = DragInfo.BOTTOM;
				break;
			}
		}
		
		// The current page slides when the side equals the type's forward direction (e.g. type 0
		// with LEFT); otherwise the incoming page slides over it.
		if (mNode.pageSliding) {
			switch (mDragInfo.side) {
				case DragInfo.LEFT: {
					mDragMode = mNode.type == 0 ? DRAG_CURRENT : DRAG_NEXT;
					break;
				}
				case DragInfo.RIGHT: {
					mDragMode = mNode.type == 1 ? DRAG_CURRENT : DRAG_NEXT;
					break;
				}
				case DragInfo.TOP: {
					mDragMode = mNode.type == 2 ? DRAG_CURRENT : DRAG_NEXT;
					break;
				}
				case DragInfo.BOTTOM: {
					mDragMode = mNode.type == 3 ? DRAG_CURRENT : DRAG_NEXT;
					break;
				}
			}
		} else {
			mDragMode = DRAG_BOTH;
		}
		
		// The moving page is raised so it draws over the still one.
		if (mDragMode == DRAG_CURRENT) {
			mCurrentItem.view.bringToFront();
		} else if (mDragMode == DRAG_NEXT) {
			mNextItem.view.bringToFront();
		}
		
		// Starting at offset 0 places the next page exactly one page away, off-screen.
		mDragY = mLastDragY = 0;
		mDragX = mLastDragX = 0;
		
		onDragChanged();
		
		return nextPage;
		
	}
	
	public void onDrag(int dx, int dy) {
		if (mEdgeGlow != null) {
			// The pull fraction is |dx| over the width, capped at 1; for example, dx 300 on a
			// 600-pixel view gives 0.5.
			float dxDistance = Math.min((float)Math.abs(dx) / getWidth(), 1.f);
			mEdgeGlow.onPull(dxDistance);
			postInvalidate();
			return;
		}
        // Only one axis is tracked. checkValue bounds the new offset, and the previous value is
        // kept only when it actually changes.
        if (mDragInfo.vertical()) {
        	int newDragY = mDragInfo.checkValue(mDragY + dy); 
            if (newDragY != mDragY) {
                mLastDragY = mDragY;
            	mDragY = newDragY;
                onDragChanged();
            }
        } else {
        	int newDragX = mDragInfo.checkValue(mDragX + dx); 
            if (newDragX != mDragX) {
                mLastDragX = mDragX;
            	mDragX = newDragX;
                onDragChanged();
            }
        }
	}
	
	/**
	 * The next page is scrolled one page size from the current one. For example, with LEFT, width
	 * 800 and mDragX 200, the current page scrolls to 200 and the next to -600, showing it 600 px
	 * to the right.
	 */
	private void onDragChanged() {
		switch (mDragInfo.side) {
			case DragInfo.LEFT: {
				if (mDragMode != DRAG_NEXT)
					mCurrentItem.view.scrollTo(mDragX, 0);
				if (mDragMode != DRAG_CURRENT)
					mNextItem.view.scrollTo(mDragX - mPageWidth, 0);
				break;
			}
			case DragInfo.TOP: {
				if (mDragMode != DRAG_NEXT)
					mCurrentItem.view.scrollTo(0, mDragY);
				if (mDragMode != DRAG_CURRENT)
					mNextItem.view.scrollTo(0, mDragY - mPageHeight);
				break;
			}
			case DragInfo.RIGHT: {
				if (mDragMode != DRAG_NEXT)
					mCurrentItem.view.scrollTo(mDragX, 0);
				if (mDragMode != DRAG_CURRENT)
					mNextItem.view.scrollTo(mDragX + mPageWidth, 0);
				break;
			}
			case DragInfo.BOTTOM: {
				if (mDragMode != DRAG_NEXT)
					mCurrentItem.view.scrollTo(0, mDragY);
				if (mDragMode != DRAG_CURRENT)
					mNextItem.view.scrollTo(0, mDragY + mPageHeight);
				break;
			}
		}
	}
	
	public void onDragEnd() {
		
		if (mEdgeGlow != null) {
			mEdgeGlow.onRelease();
			mEdgeGlow = null;
			return;
		}
		
		int xy = mDragInfo.vertical() ? mDragY : mDragX;
		int last = mDragInfo.vertical() ? mLastDragY : mLastDragX;
		// DragInfo decides from the last two offsets whether the release was fast. It then returns
		// the final offset and a duration, where a positive duration animates and zero or less
		// jumps.
		boolean fast = mDragInfo.checkVisibilityOnFinish(xy, last);
		
		@SuppressWarnings("unchecked")
		Pair<Integer, Integer> result = mDragInfo.onDragEnd(xy, fast, getBasePageView().getPage().getAnimationSpeed());
		
		if (result.second > 0) {
			if (mDragInfo.vertical()) {
				ScrollThread scrollThread = new ScrollThread(false);
				scrollThread.start(mDragY, result.first, result.second);
			} else {
				ScrollThread scrollThread = new ScrollThread(true);
				scrollThread.start(mDragX, result.first, result.second);
			}
			ViewCompat.postInvalidateOnAnimation(this);
		} else if (mDragInfo.vertical()) {
			mDragY = result.first;
			onDragFinished();
		} else {
			mDragX = result.first;
			onDragFinished();
		}
		
	}
	
	
	
	/**
	 * Requires mNextItem to be non-null. Both pages are reset first; zero offsets mean the drag
	 * returned to the current page.
	 */
	private void onDragFinished() {
		
		mNextItem.view.scrollTo(0, 0);
		mCurrentItem.view.scrollTo(0, 0);
		
		boolean pageChanged = false;
		
        if (mDragX == 0 && mDragY == 0) { // back to current item
        	mNextItem = null;
		} else {
			// This must be computed before mCurrentItem is replaced.
			pageChanged = needRefreshOnPageChanged(mCurrentItem.index, mNextItem.index);
			mCurrentItem = mNextItem;  // next item
			mNextItem = null;
			onPageChanged();
		}
		
        updatePageVisibility();
        
        mDragX = mDragY = 0;
        
        if (pageChanged) {
        	getMagContainer().refreshNormalPage();
        }
        
	}
	
	/**
	 * True only when moving from index 0 to 1 on a page whose model contains the named plugin.
	 */
	private boolean needRefreshOnPageChanged(int prev, int next) {
		boolean result = false;
		if (next == 1 && prev == 0 &&
				getPageContainer().getPage().m.containPlugin("GMPlugInDoGoodAmutot")) {
			result |= true;
        }
		return result;
	}
	
	private void onPageChanged() {
		saveScroll(mCurrentItem);
		linkedPanel(mCurrentItem.index);
		sendAnalytics(mCurrentItem);

		// Each change restarts the timer, so playTime seconds (×1000 for milliseconds) count from
		// the latest page.
		if (mNode.playTime != 0 && !mIsDeleted) {
			if (mHandler.hasMessages(0)) {
				mHandler.removeMessages(0);
			}
			mHandler.sendEmptyMessageDelayed(0, mNode.playTime * 1000);
		}

        if (getFocusedChild() != null) {
            requestFocus(View.FOCUS_FORWARD);
		}

	}
	
	private void saveScroll(Item item) {
		
		// Stores the 1-based page number together with the page's article id.
		Environment.getInstance().getPageStack().saveScroll(mNode.pageId
				, mNode.panelId, mNode.articleId, item.index + 1, item.articleId);
		Environment.getInstance().lastScrollPage = item.index;
		
	}
	
	private void sendAnalytics(Item item) {
		
		if (mNode.analyticsScroll != null) {
			getMagContainer().trackEvent(mNode.analyticsScroll, mNode.articleId);
		}
		// The to-end event is sent in addition to the scroll event, and only on the last item.
		if (mNode.analyticsToEnd != null && item.index == mItemsCount - 1) {
			getMagContainer().trackEvent(mNode.analyticsToEnd, mNode.articleId);
		}
		
	}
	
	private void linkedPanel(int index) {
		int pageNumber = index + 1;
		int order = pageNumber;
		// Types 1 and 3 report the order reversed: with 5 items, index 1 is page 2 but order 4.
		if (mNode.type == 1 || mNode.type == 3) {
			order = mItemsCount - index;
		}
		getPageContainer().linkedPanelChanged(getPanelId(), pageNumber, order, mNode.articleId);
		Environment.getInstance().onFlipperChanged(getPanelId(), pageNumber, mItemsCount);
	}
	
	/**
	 * Only the current and next items are visible, and the node's visible flag is kept in step
	 * with the view.
	 */
	private void updatePageVisibility() {
		
		int size = mItems.size();
		for (int i = 0; i < size; ++i) {
			Item item = mItems.get(i);
			if (item == mCurrentItem || item == mNextItem) {
				item.view.setVisibility(View.VISIBLE);
				item.view.getNode().visible = true;
			} else {
				item.view.setVisibility(View.GONE);
				item.view.getNode().visible = false;
			}
		}
		
		if (mNeedLoadImages) {
			onScreenChanged(true);
		}
		
	}
	
	@Override
	public void loadStaticImages(BackgroundThread backgroundThread,
			CompleteListener listener) {
		super.loadStaticImages(backgroundThread, listener);
		mNeedLoadImages = true;
	}
	
	@Override
	public void unloadStaticImages() {
		super.unloadStaticImages();
		mNeedLoadImages = false;
	}
	
	public int getCurrentItemIndex() {
		// 1-based; returns -1 when no page is shown.
		return mCurrentItem != null ? mCurrentItem.index + 1 : -1;
	}
	
	public boolean isHorizontal() {
		if (mNode.type == 0 || mNode.type == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// The glows are drawn after the content. Each canvas is rotated (270 for left, 90 for
		// right) and shifted so the glow lies along that side, and postInvalidate repeats while
		// draw reports that it is still animating.
		if (!mEdgeGlowLeft.isFinished()) {
			final int restoreCount = canvas.save();
			final int height = getHeight();
			
			canvas.rotate(270);
			canvas.translate(-height, 0);
			mEdgeGlowLeft.setSize(height, getWidth());
			if(mEdgeGlowLeft.draw(canvas)) {
				postInvalidate();
			}
			canvas.restoreToCount(restoreCount);
		}
		if (!mEdgeGlowRight.isFinished()) {
			final int restoreCount = canvas.save();
			final int width = getWidth();
			final int height = getHeight();
			
			canvas.rotate(90);
			canvas.translate(0, -width);
			mEdgeGlowRight.setSize(height, width);
			if(mEdgeGlowRight.draw(canvas)) {
				postInvalidate();
			}
			canvas.restoreToCount(restoreCount);
		}
	}
	
	public void onPause() {}
	
	public void onResume() {}
	
	/**
	 * Animates one axis of the drag offset. Each progress value is applied through post, then the
	 * pages are repositioned and the switch is committed at the end.
	 */
	private class ScrollThread implements AnimationListener {
		boolean x;
		AnimationThread thread;
		
		public ScrollThread(boolean isX) {
			x = isX;
		}
		
		void start(int start, int finish, int distance) {
			thread = new AnimationThread(distance, start, finish, this);
			thread.start();
			mIsPageDragAnim = true;
		}
		
		@Override
		public void onProgress(final float value, final boolean finished) {
			post(new Runnable() {
				@Override
				public void run() {
					if (x) {
						mDragX = (int)value;
					} else {
						mDragY = (int)value;
					}
					onDragChanged();
					if (finished) {
						onDragFinished();
						mIsPageDragAnim = false;
					}
				}
			});
		}
	}

}
