package com.cybetec.calc;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.ui.Environment;

/**
 * Turns the touches on a container view into the gestures that the touch nodes of its node
 * container bind, as event bits: 1 tap, 2 double tap, 4 spread or pinch, 8 horizontal fling,
 * 16 vertical fling, 32 gesture left to the view (nothing is reported for a touch starting over
 * such a node, in this container or one inside it), 64 horizontal drag, 128 vertical drag,
 * 256 long press. The node of a gesture is the deepest active one under the first finger that
 * binds it (the first listed among equals). Directions: 0 left, 1 right, 2 up, 3 down.
 * onTouch(ev) takes the container's own touches; onTouch(ev, events) watches those that a child
 * view handles (from onInterceptTouchEvent) and reports their drags, flings and spreads, and their
 * taps when no container inside has a tap node there.
 */
public class ClickDetector {

	public interface OnClickListener {
		void touchEvent(TouchNode node, Point point);

		void longTouchEvent(TouchNode node, Point point);

		/** count: the speed, in pixels per 100 ms. */
		void flingEvent(TouchNode node, int direction, int count);

		/** Returns true when the node's drag starts; its moves and end follow. */
		boolean onDragStart(TouchNode node, int direction);

		void onDrag(int dx, int dy);

		/** Speeds in pixels per millisecond. */
		void onDragEnd(float velocityX, float velocityY);

		void spreadPinch(TouchNode node, boolean pinchIn);
	}

	private static final int TAP = 1;
	private static final int DOUBLE_TAP = 2;
	private static final int SPREAD = 4;
	private static final int HOR_FLING = 8;
	private static final int VER_FLING = 16;
	private static final int PASS = 32;
	private static final int HOR_DRAG = 64;
	private static final int VER_DRAG = 128;
	private static final int LONG_PRESS = 256;

	private static final int AXIS_NONE = 0;
	private static final int AXIS_HOR = 1;
	private static final int AXIS_VER = 2;

	private final OnClickListener mListener;
	private final UINodeContainer mContainer;
	private int mEvents;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final float mTouchSlop;
	private final float mMinFlingVelocity;

	// the gesture under way
	private boolean mDown;
	private boolean mOwn;
	private boolean mPass;
	private long mDownTime;
	private float mDownX;
	private float mDownY;
	private float mDownRawX;
	private float mDownRawY;
	private float mLastX;
	private float mLastY;
	private int mAxis = AXIS_NONE;
	private boolean mDragging;
	private boolean mLongPressed;
	private boolean mMultiTouch;
	private boolean mSpreadDone;
	private float mStartSpan;
	private VelocityTracker mVelocityTracker;

	// the last tap, for double taps
	private long mLastTapTime;
	private float mLastTapX;
	private float mLastTapY;

	private final Runnable mLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (mDown && mOwn && mAxis == AXIS_NONE && !mMultiTouch) {
				TouchNode node = findNode(LONG_PRESS);
				if (node != null) {
					mLongPressed = true;
					report(node, false);
				}
			}
		}
	};

	public ClickDetector(OnClickListener listener, int events, UINodeContainer container) {
		mListener = listener;
		mEvents = events;
		mContainer = container;
		float density = Resources.getSystem().getDisplayMetrics().density;
		mTouchSlop = 8 * density;
		mMinFlingVelocity = 50 * density;
	}

	/**
	 * The container's own touch; true while the gesture has a node to go to.
	 */
	public boolean onTouch(MotionEvent ev) {
		return handle(ev, true);
	}

	/**
	 * A touch that a child view handles, with the events the container binds now.
	 */
	public void onTouch(MotionEvent ev, int events) {
		mEvents = events;
		handle(ev, false);
	}

	/** True once the gesture under way moves horizontally; false again once it ends. */
	public boolean isHorFling() {
		return mDown && mAxis == AXIS_HOR;
	}

	private boolean handle(MotionEvent ev, boolean own) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// a down watched first and then taken by the container is one gesture
			if (!(mDown && ev.getDownTime() == mDownTime)) {
				start(ev);
			}
			mOwn |= own;
			return !mPass && hasNodes();

		case MotionEvent.ACTION_POINTER_DOWN:
			if (mDown && ev.getPointerCount() == 2) {
				mMultiTouch = true;
				mStartSpan = span(ev);
				mHandler.removeCallbacks(mLongPressRunnable);
			}
			return mDown && !mPass;

		case MotionEvent.ACTION_MOVE:
			if (!mDown) {
				return false;
			}
			mVelocityTracker.addMovement(ev);
			if (mPass) {
				return false;
			}
			if (mMultiTouch) {
				checkSpread(ev);
			} else {
				onMove(ev.getX(), ev.getY());
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (!mDown) {
				return false;
			}
			mVelocityTracker.addMovement(ev);
			boolean handled = !mPass;
			if (handled) {
				onUp(ev.getX(), ev.getY(), ev.getEventTime());
			}
			finish();
			return handled;

		case MotionEvent.ACTION_CANCEL:
			if (mDown && mDragging) {
				mListener.onDragEnd(0, 0);
			}
			finish();
			return false;

		default:
			return mDown && !mPass;
		}
	}

	private void start(MotionEvent ev) {
		finish();
		mDown = true;
		mOwn = false;
		mDownTime = ev.getDownTime();
		mDownX = mLastX = ev.getX();
		mDownY = mLastY = ev.getY();
		mDownRawX = ev.getRawX();
		mDownRawY = ev.getRawY();
		mAxis = AXIS_NONE;
		mDragging = false;
		mLongPressed = false;
		mMultiTouch = false;
		mSpreadDone = false;
		mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		mPass = hasPassNode(mContainer, (int) mDownX, (int) mDownY);
		if (!mPass && (mEvents & LONG_PRESS) != 0) {
			mHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
		}
	}

	private void finish() {
		mHandler.removeCallbacks(mLongPressRunnable);
		mDown = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void onMove(float x, float y) {
		float dx = x - mDownX;
		float dy = y - mDownY;
		if (mAxis == AXIS_NONE) {
			if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
				return;
			}
			mHandler.removeCallbacks(mLongPressRunnable);
			mAxis = Math.abs(dx) >= Math.abs(dy) ? AXIS_HOR : AXIS_VER;
			TouchNode node = findNode(mAxis == AXIS_HOR ? HOR_DRAG : VER_DRAG);
			if (node != null) {
				int direction = mAxis == AXIS_HOR ? (dx < 0 ? 0 : 1) : (dy < 0 ? 2 : 3);
				mDragging = mListener.onDragStart(node, direction);
			}
			if (!mDragging) {
				return;
			}
			// the dragged page catches up with the finger from where it went down
		} else if (!mDragging) {
			return;
		}
		mListener.onDrag(Math.round(x) - Math.round(mLastX), Math.round(y) - Math.round(mLastY));
		mLastX = x;
		mLastY = y;
	}

	private void onUp(float x, float y, long time) {
		if (mDragging) {
			mVelocityTracker.computeCurrentVelocity(1);
			mListener.onDragEnd(Math.abs(mVelocityTracker.getXVelocity()), Math.abs(mVelocityTracker.getYVelocity()));
		} else if (mMultiTouch) {
			// a spread or pinch is no tap
		} else if (mAxis != AXIS_NONE) {
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mAxis == AXIS_HOR ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity();
			if (Math.abs(velocity) >= mMinFlingVelocity) {
				TouchNode node = findNode(mAxis == AXIS_HOR ? HOR_FLING : VER_FLING);
				if (node != null) {
					int direction = mAxis == AXIS_HOR ? (velocity < 0 ? 0 : 1) : (velocity < 0 ? 2 : 3);
					mListener.flingEvent(node, direction, (int) (Math.abs(velocity) / 10));
				}
			}
		} else if (!mLongPressed && (mOwn || !hasInnerNode(mContainer, (int) mDownX, (int) mDownY, TAP))) {
			// a child view that takes the tap (a text view does) leaves it to the container's node,
			// unless a container inside has a node there, which reports it
			onTap(x, y, time);
		}
	}

	private void onTap(float x, float y, long time) {
		boolean second = time - mLastTapTime <= ViewConfiguration.getDoubleTapTimeout()
				&& Math.abs(x - mLastTapX) <= 4 * mTouchSlop && Math.abs(y - mLastTapY) <= 4 * mTouchSlop;
		TouchNode node = second ? findNode(DOUBLE_TAP) : null;
		if (node != null) {
			mLastTapTime = 0;
		} else {
			node = findNode(TAP);
			mLastTapTime = time;
			mLastTapX = x;
			mLastTapY = y;
		}
		if (node != null) {
			report(node, true);
		}
	}

	private void checkSpread(MotionEvent ev) {
		if (mSpreadDone || ev.getPointerCount() < 2) {
			return;
		}
		float span = span(ev);
		if (Math.abs(span - mStartSpan) > 2 * mTouchSlop) {
			mSpreadDone = true;
			TouchNode node = findNode(SPREAD);
			if (node != null) {
				mListener.spreadPinch(node, span < mStartSpan);
			}
		}
	}

	/**
	 * Tells a tap or long press, with the point and the node's area on the screen.
	 */
	private void report(TouchNode node, boolean tap) {
		int offsetX = Math.round(mDownRawX - mDownX);
		int offsetY = Math.round(mDownRawY - mDownY);
		Rect area = new Rect(node.rect);
		area.offset(offsetX, offsetY);
		Environment.getInstance().touchArea = area;
		Point point = new Point(Math.round(mDownRawX), Math.round(mDownRawY));
		if (tap) {
			mListener.touchEvent(node, point);
		} else {
			mListener.longTouchEvent(node, point);
		}
	}

	private static float span(MotionEvent ev) {
		float dx = ev.getX(0) - ev.getX(1);
		float dy = ev.getY(0) - ev.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private boolean hasNodes() {
		int x = (int) mDownX;
		int y = (int) mDownY;
		for (TouchNode node : mContainer.touchChilds) {
			if (node.active && (node.event & mEvents & ~PASS) != 0 && node.rect.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	private TouchNode findNode(int event) {
		if ((mEvents & event) == 0) {
			return null;
		}
		int x = (int) mDownX;
		int y = (int) mDownY;
		TouchNode found = null;
		for (TouchNode node : mContainer.touchChilds) {
			if (node.active && (node.event & event) != 0 && node.rect.contains(x, y)
					&& (found == null || node.deep > found.deep)) {
				found = node;
			}
		}
		return found;
	}

	/** A node of the event in a container inside (at its offset). */
	private static boolean hasInnerNode(UINodeContainer container, int x, int y, int event) {
		for (UINode child : container.childs) {
			if (child instanceof UINodeContainer && ((UINodeContainer) child).visible && child.rect.contains(x, y)) {
				UINodeContainer inner = (UINodeContainer) child;
				int ix = x - child.rect.left;
				int iy = y - child.rect.top;
				for (TouchNode node : inner.touchChilds) {
					if (node.active && (node.event & event) != 0 && node.rect.contains(ix, iy)) {
						return true;
					}
				}
				if (hasInnerNode(inner, ix, iy, event)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A node leaving the touch to its view, here or in a container inside (at its offset). */
	private static boolean hasPassNode(UINodeContainer container, int x, int y) {
		for (TouchNode node : container.touchChilds) {
			if (node.active && (node.event & PASS) != 0 && node.rect.contains(x, y)) {
				return true;
			}
		}
		return hasInnerNode(container, x, y, PASS);
	}
}
