/*
 * Vertical ScrollView for a scroll-container node that reports its movement to the owning
 * ScrollContainerView. On first layout it jumps to the node's start offset. Every scroll passes
 * the visible rectangle to parent.onScroll. When the vertical offset changed, it also passes the
 * delta, end state and touch state to parent.onScrollChanged. Touch handling tracks whether a
 * finger is down and yields to the parent while the parent reports a horizontal fling.
 */
package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IScrollContainer;

public class VerticalScrollContainer extends ScrollView implements IScreenPosition, IScrollContainer {

    private ScrollContainerView parent;
    private int lastScroll;
    private UINodeContainerScroll node;
    /**
     * Keeps the start offset from being applied again on later layouts, which would undo the
     * user's scrolling.
     */
    private boolean wasFirstLayout;

    /**
     * Updated by both onInterceptTouchEvent and onTouchEvent, so it is set even when a child ends
     * up consuming the gesture.
     */
    boolean mIsInTouch;

    public VerticalScrollContainer(Context context, ScrollContainerView parent, UINodeContainerScroll node) {
        super(context);
        this.parent = parent;
        this.node = node;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!wasFirstLayout) {
            scrollTo(0, node.startScroll);
            wasFirstLayout = true;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Only a change in the vertical offset produces a delta; a horizontal-only change still
        // reaches parent.onScroll but skips onScrollChanged.
        int diff = 0;
        boolean scrollChanged = false;
        if (lastScroll != t) {
            diff = t - lastScroll;
            lastScroll = t;
            scrollChanged = true;
        }

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof WebView) {
                getChildAt(i).requestLayout();
            }
        }

        parent.onScroll(true, t, l, t, l + getWidth(), t + getHeight());

        if (scrollChanged) {
            boolean atEnd;
            if (node.inverse || node.flip) {
                atEnd = getScrollY() == 0;
            } else {
                // Example: parent bottom 800, height 600 and scrollY 200 give 800 - 800 = 0, so
                // atEnd; inverse or flipped nodes count the top, scrollY 0, as the end.
                atEnd = parent.getBottom() - (getHeight() + getScrollY()) == 0;
            }
            parent.onScrollChanged(this, diff, t, atEnd, mIsInTouch);
        }

    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsInTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                mIsInTouch = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsInTouch = false;
                break;
        }

        // Adding the scroll offset turns the touch point into content coordinates, so a touch at y
        // 50 with scrollY 300 queries children at y 350.
        int childrenTouchEvent = ContainerUtils.getChildrenTouchEvents(this, (int)ev.getX(), (int)ev.getY() + getScrollY());
        // 0x8, 0x10 and 0x80 (a vertical flipper's drag) are bound event flags of the node and its children
        if (parent.isHorFling() && ((childrenTouchEvent | node.bindedEvents) & 0x8) != 0) {
            return false;
        }
        if ((childrenTouchEvent & (0x10 | 0x80)) != 0) {
            return false;
        }
        // While the parent flings horizontally this view never intercepts, and onTouchEvent
        // swallows the events without scrolling.
        if (parent.isHorFling()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsInTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                mIsInTouch = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsInTouch = false;
                break;
        }
        if (parent.isHorFling()) {
            return true;
        }
        return super.onTouchEvent(ev);
    }


    @Override
    public void requestChildFocus(View child, View focused) {
        if (focused instanceof WebView) {// ignore focus requests from web views
            return;
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    public Rect getSizeRect() {
        return node.rect;
    }

    @Override
    public int getScrollXPos() {
        return 0;
    }

    @Override
    public int getScrollYPos() {
        // Reports the node's configured start offset, not the current scroll position.
        return node.startScroll;
    }

    @Override
    public ScrollContainerView getScrollContainerView() {
        return parent;
    }
}
