// Stand-in for the pull-to-refresh library's base view (com.handmark.pulltorefresh): it wraps a
// scrollable view, and when that view is pulled past its start (or end) edge and let go, it calls
// its refresh listener. REFRESH keeps a spinner up until onRefreshComplete; CLOSE only calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps a content view and calls its refresh listener once the content is pulled at half speed 64
 * dp past its edge and let go. While refreshing, a bare ProgressBar shows at that edge, not the
 * library's loading header with a label and an icon.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    /**
     * There are only two modes here; the library's Mode also has DISABLED, BOTH and
     * MANUAL_REFRESH_ONLY.
     */
    public enum Mode {
        PULL_FROM_START, PULL_FROM_END
    }

    public enum PullStyle {
        REFRESH, CLOSE
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final Mode mMode;
    private final PullStyle mStyle;
    private final T mRefreshableView;
    private final ProgressBar mSpinner;
    private final int mTouchSlop;
    private final int mThreshold;
    private OnRefreshListener<T> mListener;
    private boolean mScrollingWhileRefreshing;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mDownY;

    /**
     * Adds the view that createRefreshableView returns as this view's content.
     */
    public PullToRefreshBase(Context context, Mode mode, PullStyle style) {
        super(context);
        mMode = mode;
        mStyle = style;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (64 * context.getResources().getDisplayMetrics().density);
        mRefreshableView = createRefreshableView(context, null);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSpinner = new ProgressBar(context);
        mSpinner.setVisibility(GONE);
        int edge = mode == Mode.PULL_FROM_START ? Gravity.TOP : Gravity.BOTTOM;
        addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                edge | Gravity.CENTER_HORIZONTAL));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        mScrollingWhileRefreshing = enabled;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mSpinner.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mRefreshing && !mScrollingWhileRefreshing) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                boolean pastEdge = mMode == Mode.PULL_FROM_START
                        ? dy > mTouchSlop && !mRefreshableView.canScrollVertically(-1)
                        : dy < -mTouchSlop && !mRefreshableView.canScrollVertically(1);
                mPulling = !mRefreshing && pastEdge;
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPulling) {
            // Touches are swallowed while refreshing blocks scrolling.
            return mRefreshing && !mScrollingWhileRefreshing;
        }
        // The content follows the finger at half speed, only away from its edge.
        float pull = mMode == Mode.PULL_FROM_START
                ? Math.max(0, (ev.getY() - mDownY) / 2) : Math.min(0, (ev.getY() - mDownY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mRefreshableView.setTranslationY(pull);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                mRefreshableView.setTranslationY(0);
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(pull) >= mThreshold) {
                    startRefresh();
                }
                break;
        }
        return true;
    }

    private void startRefresh() {
        if (mStyle == PullStyle.REFRESH) {
            mRefreshing = true;
            mSpinner.setVisibility(VISIBLE);
        }
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }
}
