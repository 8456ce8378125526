/*
 * Horizontal scroll view holding a ScrollContainerView as its content. It restores the node's
 * start scroll on the first layout and reports each scroll position and delta to that parent.
 * Touch down and up are tracked in mIsInTouch and forwarded as drag start and finish, which the
 * parent uses to pause and resume its ticker. Interception is skipped when a child under the
 * finger claims the horizontal gesture.
 */
package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IScrollContainer;

public class HorizontalScrollContainer extends HorizontalScrollView implements IScreenPosition, IScrollContainer {

	/**
	 * True between a down and the next up or cancel; passed on so the parent applies
	 * floating-panel movement only to user drags.
	 */
	boolean mIsInTouch;

	/**
	 * Starts at 0, so the first move away from 0 yields a delta equal to the whole position.
	 */
	private int lastScroll;
	private boolean wasFirstLayout;
	private boolean wasStartScroll;

	private ScrollContainerView parent;
	private UINodeContainerScroll node;

	public HorizontalScrollContainer(Context context, ScrollContainerView parent, UINodeContainerScroll node) {
		super(context);
		this.parent = parent;
		this.node = node;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// scrollTo runs on the first layout only, so later relayouts do not reset a user's scroll.
		if (!wasFirstLayout) {
			scrollTo(node.startScroll, 0);
			wasFirstLayout = true;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		boolean scrollChanged;
		int scrollDelta = 0;

		if (lastScroll != l) {
			scrollChanged = true;
			scrollDelta = l - lastScroll;
			lastScroll = l;
		} else {
			scrollChanged = false;
		}

		// the first arrival at the start position is not saved
		if (l != node.startScroll || wasStartScroll) {
			// true tells the parent to save this position in the page stack; with startScroll 300,
			// the first arrival at 300 is not saved but later arrivals at 300 are.
			parent.onScroll(true, l, l, t, l + getWidth(), t + getHeight());
		} else {
			wasStartScroll = true;
			parent.onScroll(false, l, l, t, l + getWidth(), t + getHeight());
		}

		boolean end;
		// In inverse layout the end is the left edge; otherwise it is where the parent's right
		// coordinate equals the view width plus scrollX.
		if (node.inverse)
			end = l == 0;
		else
			end = (parent.getRight() - (getWidth() + getScrollX())) == 0;

		// Only a real position change is reported, so repeated callbacks at the same x do not
		// re-trigger the ticker end or analytics.
		if (scrollChanged) {
			parent.onScrollChanged(this, scrollDelta, l, end, mIsInTouch);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsInTouch = true;
			parent.onDragStarted();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mIsInTouch) {
				mIsInTouch = false;
				parent.onDragFinished();
			}
			break;
		}

		// If a child under the touch reports flag 8 or 64 (a horizontal flipper's drag), the event
		// is not intercepted, so the child keeps the gesture.
		if ((ContainerUtils.getChildrenTouchEvents(this, (int) ev.getX(),
				(int) ev.getY()) & (8 | 64)) == 0)
			return super.onInterceptTouchEvent(ev);
		else
			return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// A down here only sets the flag; onDragStarted is reported from onInterceptTouchEvent.
		case MotionEvent.ACTION_DOWN:
			mIsInTouch = true;
			return super.onTouchEvent(ev);
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// The mIsInTouch guard makes onDragFinished fire once per gesture, even when both
			// methods see the same up.
			if (mIsInTouch) {
				mIsInTouch = false;
				parent.onDragFinished();
			}
			return super.onTouchEvent(ev);
		}

		return super.onTouchEvent(ev);
	}

	@Override
	public Rect getSizeRect() {
		return node.rect;
	}

	@Override
	public ScrollContainerView getScrollContainerView() {
		return parent;
	}

	/**
	 * Returns the configured start scroll, not the current scroll offset.
	 */
	@Override
	public int getScrollXPos() {
		return node.startScroll;
	}

	@Override
	public int getScrollYPos() {
		return 0;
	}

}
