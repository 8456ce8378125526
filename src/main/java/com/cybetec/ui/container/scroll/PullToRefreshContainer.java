package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ScrollView;

import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IScrollContainer;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/**
 * The pull wrapper of a vertical scroll container. Its content is the container's scroll view,
 * which the creator hands back from createRefreshableView.
 */
public class PullToRefreshContainer extends PullToRefreshScrollView implements IScrollContainer, IScreenPosition {

	private final ScrollContainerView mParent;
	private final ScrollView mScrollView;

	public PullToRefreshContainer(Context context, ScrollContainerView parent, ScrollView scrollView,
			Mode mode, PullStyle style) {
		super(context, mode, style);
		mParent = parent;
		mScrollView = scrollView;
	}

	@Override
	public ScrollContainerView getScrollContainerView() {
		return mParent;
	}

	@Override
	public Rect getSizeRect() {
		return mParent.getNode().rect;
	}

	@Override
	public int getScrollXPos() {
		return 0;
	}

	@Override
	public int getScrollYPos() {
		return mScrollView.getScrollY();
	}
}
