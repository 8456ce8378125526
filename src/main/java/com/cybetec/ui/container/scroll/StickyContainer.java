/*
 * A frame placed over the vertical scroll wrapper that pins the header currently scrolled past the
 * top. On each scroll it measures every header's position in the content and picks the one closest
 * above the top. It moves that view out of its original parent into this frame, then pushes it
 * upward as the next header approaches. currentItem is the only header held in the frame; every
 * other header stays in its original parent.
 */
package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IScrollContainer;

import java.util.List;

public class StickyContainer extends FrameLayout implements IScreenPosition, IScrollContainer {

	private StickyItem[] stickyHeaders;

	private UINodeContainerScroll node;
	private ScrollContainerView parent;

	private StickyItem currentItem;

	public StickyContainer(Context context, ScrollContainerView parent, UINodeContainerScroll node, List<UIContainerView> list) {
		super(context);

		this.parent = parent;
		this.node = node;

		stickyHeaders = new StickyItem[list.size()];
		for (int i = 0; i < list.size(); ++i)
			stickyHeaders[i] = new StickyItem(list.get(i));
	}

	@Override
	public Rect getSizeRect() {
		return node.rect;
	}

	@Override
	public ScrollContainerView getScrollContainerView() {
		return parent;
	}

	// postpone handling until pending layout is done
	public void onScroll(final int scroll) {
		post(new Runnable() {

			@Override
			public void run() {
				postOnScroll(scroll);
			}

		});
	}

	private void postOnScroll(int scroll) {
		// get actual screen positions
		for (StickyItem item : stickyHeaders) {
			// The pinned header is not re-measured, because it no longer sits in its original
			// parent; its last measured position is reused.
			if (item != currentItem)
				ContainerUtils.getViewPosInContainer(parent, item.view, item.point);
			// yPos is measured from the visible top; zero or below means the header has scrolled
			// past it.
			item.yPos = item.point.y - scroll;
		}

		// find topmost (and nearest to top) header
		int maxY = Integer.MIN_VALUE;
		StickyItem maxItem = null;
		for (StickyItem item : stickyHeaders) {
			// Example: headers at y 0, 500 and 1200 with scroll 600 give yPos -600, -100 and 600;
			// -100 is the largest value at or below 0, so the header at 500 is pinned.
			if (item.yPos <= 0 && item.yPos > maxY) {
				maxY = item.yPos;
				maxItem = item;
			}
		}

		// topmost header changed
		if (maxItem != currentItem)
			onStickyChanged(maxItem);

		// find the next header below maxItem
		// and scroll maxItem if it goes over
		if (maxItem != null) {
			StickyItem overItem = null;
			int minY = Integer.MAX_VALUE;
			for (StickyItem item : stickyHeaders)
				if (item != maxItem && item.point.y > maxItem.point.y && item.point.y < minY) {
					minY = item.point.y;
					overItem = item;
				}

			if (overItem != null) {
				// Continuing: with the pinned header 80 tall and the next at yPos 600, max(0,
				// 80-600) is 0, so there is no shift. At scroll 1150 the next yPos is 50, giving a
				// margin of -30, which pushes the pinned header up so the two do not overlap.
				int maxScroll = -Math.max(0, maxItem.view.getHeight() - overItem.yPos);
				maxItem.addScroll(maxScroll);
			}
		}
	}

	/**
	 * The old header leaves the frame before rejoining its original parent, since a view can have
	 * only one parent; newItem is null when the scroll is above the first header.
	 */
	private void onStickyChanged(StickyItem newItem) {
		if (currentItem != null) {
			ContainerUtils.onScreenChanged(currentItem.view, false);
			currentItem.removeFromSticky();
			currentItem.addToOrigParent();
		}

		currentItem = newItem;

		if (currentItem != null) {
			currentItem.removeFromOrigParent();
			currentItem.addToSticky();
			ContainerUtils.onScreenChanged(currentItem.view, true);
		}
	}

	@Override
	public int getScrollXPos() {
		return 0;
	}

	@Override
	public int getScrollYPos() {
		return 0;
	}

	private class StickyItem {

		UIContainerView view;

		Point point;
		ViewGroup origParent;
		/**
		 * The parent and parameters are captured at construction, so headers must already be
		 * attached when the container is built.
		 */
		ViewGroup.LayoutParams origParams;

		FrameLayout.LayoutParams stickyParams;

		boolean isSticky;
		int yPos;

		StickyItem(UIContainerView view) {
			this.view = view;
			point = new Point();
			origParent = (ViewGroup) view.getParent();
			origParams = view.getLayoutParams();
		}

		void removeFromOrigParent() {
			origParent.removeView(view);
		}

		void addToOrigParent() {
			origParent.addView(view, origParams);
		}

		void addToSticky() {
			isSticky = true;

			// Uses the header's current size and measured x, with a top margin of 0, so the header
			// sits at the top of the frame.
			stickyParams = new FrameLayout.LayoutParams(view.getWidth(),
					view.getHeight());
			stickyParams.leftMargin = point.x;
			stickyParams.gravity = Gravity.TOP;

			addView(view, stickyParams);
		}

		void removeFromSticky() {
			isSticky = false;
			removeView(view);
		}

		void addScroll(int topMargin) {
			// Acts only while pinned and skips the layout request when the margin is unchanged.
			if (isSticky && stickyParams.topMargin != topMargin) {
				stickyParams.topMargin = topMargin;
				view.setLayoutParams(stickyParams);
			}
		}
	}

}
