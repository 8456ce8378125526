package com.cybetec.ui.container;

import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.model.data.Page;
import com.cybetec.ui.DragInfo;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.anim.AnimationListener;
import com.cybetec.ui.anim.AnimationThread;
import com.cybetec.util.CompleteListener;

/**
 * The view of a whole page (a main page, a pop page or a dialog), placed where the page's build
 * puts it. It can be dragged: the drag offset scrolls its content, and a drag end animates it back
 * into view or out of it.
 */
public class BasePageContainerView extends PageContainerView {

    private boolean mActive;
    private boolean mDragged;

    private int mDragX, mDragY;
    private int mLastDragX, mLastDragY;

    public BasePageContainerView(Context context, SimplePageContainer pageContainer, UINodeContainer node, Page page) {
        super(context, pageContainer, node, page);
        if (page != null && page.b != null && page.b.width > 0 && page.b.height > 0) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(page.b.width, page.b.height);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.leftMargin = page.b.left;
            lp.topMargin = page.b.top;
            setLayoutParams(lp);
        }
    }

    @Override
    public void createViews() {
        super.createViews();
        fillNodes();
    }

    /**
     * Only an active page takes touches.
     */
    public void setActive(boolean active) {
        mActive = active;
    }

    public boolean isActive() {
        return mActive;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mActive && super.dispatchTouchEvent(ev);
    }

    /**
     * Loads the content that is loaded only on screen (pictures that are not static).
     */
    public void loadDataImages() {
        onScreenChanged(true);
    }

    /**
     * True when the event, in the parent's coordinates, falls outside this page. Edges count as
     * inside.
     */
    public boolean checkOutside(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        return x < getLeft() || x > getRight() || y < getTop() || y > getBottom();
    }

    public void setDragged(boolean dragged) {
        mDragged = dragged;
    }

    public boolean isDragged() {
        return mDragged;
    }

    public void onDragStart() {
        mDragged = true;
        mLastDragX = mDragX;
        mLastDragY = mDragY;
    }

    public int getDragX() {
        return mDragX;
    }

    public int getDragY() {
        return mDragY;
    }

    /**
     * Moves the content by the drag offset: a positive x moves it left, a positive y up.
     */
    public void dragToX(int x) {
        mLastDragX = mDragX;
        mDragX = x;
        scrollTo(mDragX, mDragY);
    }

    public void dragToY(int y) {
        mLastDragY = mDragY;
        mDragY = y;
        scrollTo(mDragX, mDragY);
    }

    /**
     * Whether the page stays in view when the drag ends here, from the last two offsets.
     */
    public boolean isVisibleOnDragEnd(DragInfo info) {
        if (info.vertical()) {
            return info.checkVisibilityOnFinish(mDragY, mLastDragY);
        }
        return info.checkVisibilityOnFinish(mDragX, mLastDragX);
    }

    /**
     * Animates the page from its drag offset to in view (offset 0) or out of view, within
     * maxAnimSpeed ms for the whole distance; the listener (may be null) runs at the end.
     */
    public void onDragEnd(final DragInfo info, boolean visible, int maxAnimSpeed, final CompleteListener listener) {
        final boolean vertical = info.vertical();
        int current = vertical ? mDragY : mDragX;
        Pair<Integer, Integer> result = info.onDragEnd(current, visible, maxAnimSpeed);
        final int finalPos = result.first;
        if (result.second <= 0) {
            finishDrag(vertical, finalPos, listener);
            return;
        }
        new AnimationThread(result.second, current, finalPos, new AnimationListener() {
            @Override
            public void onProgress(final float value, final boolean finished) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (finished) {
                            finishDrag(vertical, finalPos, listener);
                        } else if (vertical) {
                            dragToY((int) value);
                        } else {
                            dragToX((int) value);
                        }
                    }
                });
            }
        }).start();
    }

    private void finishDrag(boolean vertical, int finalPos, CompleteListener listener) {
        if (vertical) {
            dragToY(finalPos);
        } else {
            dragToX(finalPos);
        }
        mDragged = false;
        if (listener != null) {
            listener.complete();
        }
    }
}
