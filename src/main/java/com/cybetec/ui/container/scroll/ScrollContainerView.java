/*
 * This view is the scrolled content itself. createViews wraps it in a horizontal or vertical
 * scroll container, optionally inside a pull-to-close or pull-to-refresh wrapper and a
 * sticky-header layer, and getViewToAttach returns the outermost wrapper. The scroll containers
 * call back onScroll and onScrollChanged, which save the position, invalidate, and drive the
 * ticker, analytics, image loading, floating panels, and responsive and sticky children. Drag
 * callbacks pause and resume the ticker. createViews must run before the methods that use
 * mScrollView or mHorScrollView.
 */
package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.PageContainerView;
import com.cybetec.ui.container.ResponsiveContainerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.draw.DrawObjectBase;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.thread.BackgroundThread;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

public class ScrollContainerView extends UIContainerView implements ILifeCycle, IFocus {

	/**
	 * Set by loadStaticImages and cleared by unloadStaticImages; while true, each scroll change
	 * refreshes the on-screen state of the scroll container's children.
	 */
	protected boolean mNeedLoadImages;

	private Ticker mTicker;
	private FloatingPanels mFloatingPanels = new FloatingPanels();

	private ScrollView mScrollView;
	private HorizontalScrollView mHorScrollView;
	private PullToRefreshScrollView mPullView;
	private StickyContainer mStickyContainer;
	private ResponsiveContainerView mResponsiveContainer;

	/**
	 * Outermost wrapper; each wrapping step in createViews replaces it with the new outer view.
	 */
	private ViewGroup mToAttach;

	private final UINodeContainerScroll mNode;

	public ScrollContainerView(Context context, UINodeContainerScroll node, PageContainerView pageContainer) {
		super(context, node, pageContainer);
		this.mNode = node;
	}

	@Override
	public void createViews() {
		super.createViews();

		// lpScroll places the outermost wrapper at the node rect inside its parent; lpContent
		// gives the content the same width and height.
		FrameLayout.LayoutParams lpScroll = new FrameLayout.LayoutParams(mNode.rect.width(),
				mNode.rect.height());
		lpScroll.gravity = Gravity.TOP;
		lpScroll.leftMargin = mNode.rect.left;
		lpScroll.topMargin = mNode.rect.top;

		FrameLayout.LayoutParams lpContent=new FrameLayout.LayoutParams(mNode.rect.width(),
				mNode.rect.height());
		
		if (isHorizontal()) {
			mHorScrollView = new HorizontalScrollContainer(getContext(), this, mNode);
			mHorScrollView.addView(this, lpContent);
			// Scrollbar value 1 hides the bar, 3 keeps it from fading, and any other value leaves
			// the default.
			if (mNode.scrollbar == 1)
				mHorScrollView.setHorizontalScrollBarEnabled(false);
			else if (mNode.scrollbar == 3)
				mHorScrollView.setScrollbarFadingEnabled(false);
			mToAttach = mHorScrollView;
		} else {
			mScrollView = new VerticalScrollContainer(getContext(), this, mNode);
			mScrollView.addView(this, lpContent);
			if (mNode.scrollbar == 1)
				mScrollView.setVerticalScrollBarEnabled(false);
			else if (mNode.scrollbar == 3)
				mScrollView.setScrollbarFadingEnabled(false);
			// pullToClose is checked first, so it wins over pullToRefresh; pulling from the end
			// goes back a page.
			if (mNode.pullToClose) {
				mPullView = new PullToRefreshContainer(mContext, this, mScrollView,
						PullToRefreshBase.Mode.PULL_FROM_END, PullToRefreshBase.PullStyle.CLOSE) {

					@Override
					protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
						// Returns the scroll view built above, so the pull wrapper reuses it
						// instead of creating its own.
						return ScrollContainerView.this.mScrollView;
					}
				};
				mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						getMagContainer().backPage();
					}

				});
				mToAttach = mPullView;
			} else if (mNode.pullToRefresh) {
				mPullView = new PullToRefreshContainer(mContext, this, mScrollView,
						PullToRefreshBase.Mode.PULL_FROM_START, PullToRefreshBase.PullStyle.REFRESH) {

					@Override
					protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
						return ScrollContainerView.this.mScrollView;
					}
				};
				mPullView.setScrollingWhileRefreshingEnabled(true);
				mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						// Marks the refresh complete at once, then runs a full template update
						// when the root page is open and a quick update otherwise.
						mPullView.onRefreshComplete();
						
						if (Environment.getInstance().getPageStack().isRootPageOpened())
							mManager.updateCurrentTemplate();
						else
							mManager.quickUpdateTemplate();
					}

				});
				mToAttach = mPullView;
			} else
				mToAttach = mScrollView;
		}

		fillNodes();
		
		// Only direct children are checked, and the last responsive child found is kept.
		for (int i=0; i<getChildCount(); i++)
		{
			View v=getChildAt(i);
			if (v instanceof UIContainerView && v instanceof ResponsiveContainerView)
				mResponsiveContainer=(ResponsiveContainerView)v;
		}

		// Sticky headers apply only to vertical scrolling; the sticky layer wraps the pull or
		// scroll view, so pinned headers are drawn over it.
		if (isVertical()) {
			List<UIContainerView> sticky = new ArrayList<UIContainerView>();
			findSticky(this, sticky);
			if (sticky.size() > 0) {
				mStickyContainer = new StickyContainer(mContext, this, mNode, sticky);
				mStickyContainer.addView(mToAttach, lpContent);
				mToAttach = mStickyContainer;
			}
		}
		
		if (mNode.tickerScroll != null && isHorizontal()) {
			mTicker = new Ticker(mHorScrollView, mNode.tickerScroll, mNode.inverse);
			
			// An endDelay of 0 turns off smooth scrolling for the ticker's scroll view.
			if (mNode.tickerScroll.endDelay==0)
				mHorScrollView.setSmoothScrollingEnabled(false);
		}

		mToAttach.setLayoutParams(lpScroll);
	}

	/**
	 * Depth-first search; once a container is found to be sticky, its descendants are not
	 * searched.
	 */
	private void findSticky(ViewGroup parent, List<UIContainerView> v) {
		for (int i = 0; i < parent.getChildCount(); ++i) {
			View c = parent.getChildAt(i);
			if (c instanceof ViewGroup) {
				boolean sticky = false;
				if (c instanceof UIContainerView) {
					UIContainerView u = (UIContainerView) c;
					sticky = u.getNode().sticky;
					if (sticky)
						v.add(u);
				}
				if (!sticky)
					findSticky((ViewGroup) c, v);
			}
		}
	}

	@Override
	public void onDelete() {
		if (mTicker != null)
			mTicker.pauseTicker();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	/**
	 * Starts the ticker on every call, without checking obtained or byUser.
	 */
	@Override
	public void onFocusObtained(boolean obtained, boolean byUser) {
		if (mTicker != null)
			mTicker.start();
	}

	void onDragStarted() {
		if (mTicker != null)
			mTicker.pauseTicker();
	}

	void onDragFinished() {
		if (mTicker != null)
			mTicker.continueTicker();
	}

	/**
	 * Only direct children with alignType 2 (auto-hide) or 3 (snap) are registered; others are
	 * ignored.
	 */
	public void fillFloatingPanels(UIContainerView panelContainer) {
		for (int i = 0; i < panelContainer.getChildCount(); ++i) {
			View c = panelContainer.getChildAt(i);
			if (c instanceof UIContainerView) {
				UIContainerView u = (UIContainerView) c;
				if (u.getNode().alignType == 2)
					mFloatingPanels.addAutoHideView(panelContainer, u, u.getNode().align);
				else if (u.getNode().alignType == 3)
					mFloatingPanels.addSnapView(panelContainer, u, u.getNode().align);
			}
		}
	}

	@Override
	public void drawPainters(Canvas canvas, List<DrawObjectBase> listDraw) {
		if (mScrollView != null) {
			int top = mScrollView.getScrollY();
			int bottom = top + mScrollView.getHeight();
			for (DrawObjectBase dob : listDraw)
				if (dob.getRect().bottom >= top || dob.getRect().top > bottom)
					dob.drawOnCanvas(canvas);
		} else if (mHorScrollView != null) {
			int left = mHorScrollView.getScrollX();
			int right = left + mHorScrollView.getWidth();
			for (DrawObjectBase dob : listDraw)
				if (dob.getRect().right >= left || dob.getRect().left > right)
					dob.drawOnCanvas(canvas);
		}
	}

	@Override
	public ViewGroup getViewToAttach() {
		return mToAttach;
	}

	public int getPanelId() {
		return mNode.panelId;
	}

	/**
	 * Vertical: 2 scrolls up one viewport height and 3 scrolls down, so a height of 800 gives
	 * scrollBy(0, -800) for 2. Horizontal: 1 scrolls left and 0 scrolls right by one viewport
	 * width.
	 */
	public void simulateTouch(int touchType) {
		if (mNode.scrollType == UINodeContainerScroll.SCROLL_TYPE_VER) {
			if (touchType == 2)
				mScrollView.scrollBy(0, -mNode.rect.height());
			else if (touchType == 3)
				mScrollView.scrollBy(0, mNode.rect.height());
		} else {
			if (touchType == 1)
				mHorScrollView.scrollBy(-mNode.rect.width(), 0);
			else if (touchType == 0)
				mHorScrollView.scrollBy(mNode.rect.width(), 0);
		}
	}

	public boolean isVertical() {
		return mNode.scrollType == UINodeContainerScroll.SCROLL_TYPE_VER;
	}

	public boolean isHorizontal() {
		return mNode.scrollType == UINodeContainerScroll.SCROLL_TYPE_HOR;
	}

	boolean isHorFling() {
		return mClickDetector.isHorFling();
	}

	public void scrollUpBy(int dy) {
		if (isVertical()) {
			mScrollView.scrollBy(0, dy);
		}
	}

	public void scrollUp() {
		if (isVertical()) {
			mScrollView.scrollTo(0, 0);
		}
	}

	@Override
	public void loadStaticImages(BackgroundThread thread, CompleteListener listener) {
		super.loadStaticImages(thread, listener);
		
		mNeedLoadImages = true;
	}

	@Override
	public void unloadStaticImages() {
		super.unloadStaticImages();
		
		mNeedLoadImages = false;
	}

	@Override
	protected void onScreenChanged(boolean onScreen) {
		super.onScreenChanged(onScreen);
	}

	/**
	 * initialized is false only for the first arrival at the start scroll, so that position is not
	 * saved; the region is invalidated in both cases.
	 */
	void onScroll(boolean initialized, int pos, int l, int t, int r, int b) {
		if (initialized) {
		    Environment.getInstance().getPageStack().saveScroll(mNode.pageId, mNode.panelId, mNode.articleId, pos);
        }
		invalidate(l, t, r, b);
	}

	void onScrollChanged(ViewGroup containerView, int delta, int pos, boolean end, boolean touch) {
		// With a ticker, only the end is reported, and analytics, image loading, panels and sticky
		// handling are all skipped.
		if (mTicker != null) {
			if (end)
				mTicker.onEnd();
			return;
		}

        // Tracked on every changed scroll position, not once per gesture.
        if (mNode.analyticsScroll!=null)
			getMagContainer().trackEvent(mNode.analyticsScroll, mNode.articleId);
		
		if (end)
			onScrollEnd();

		if (mNeedLoadImages)
			ContainerUtils.onScreenChanged(containerView, true);

		// Floating panels react only to scrolls made while touching; the first argument is true
		// for vertical scrolling.
		if (touch)
			mFloatingPanels.onScroll(!isHorizontal(), delta);
		if (isVertical() && mResponsiveContainer!=null)
			mResponsiveContainer.onScroll(pos);
		if (mStickyContainer != null)
			mStickyContainer.onScroll(pos);
	}

	private void onScrollEnd() {
        if (mNode.analyticsToEnd!=null)
			getMagContainer().trackEvent(mNode.analyticsToEnd, mNode.articleId);

		// The external collection is requested at most once per view instance, guarded by
		// mWasExternalCollectionRequest.
		if (mNode.externalCollection != null && !mWasExternalCollectionRequest) {
			mWasExternalCollectionRequest = true;
			getPageContainer().downloadCollection(mNode.externalCollection);
		}
	}

	private boolean mWasExternalCollectionRequest;

	/**
	 * Reports scrollRect, whereas the scroll containers report the node rect.
	 */
	@Override
	public Rect getSizeRect() {
		return mNode.scrollRect;
	}
}
