/*
 * Shows three image buttons (home, hide, debug) in a wrap-content RelativeLayout placed at the top
 * of this frame, and lets the user drag that row around while taps still reach the buttons. All
 * drag logic lives in onInterceptTouchEvent: a down event records the start point, each move
 * shifts the inner frame by the pointer delta once the pointer has left the tap area, and an up
 * event that ends a drag is intercepted so the pressed button does not see a click. Buttons report
 * clicks only after setListener is called, and the listener tells them apart by their ids.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cybetec.R;

public class DraggedLayout extends FrameLayout {

	private static final int MARGIN = 10;
	/**
	 * Distance in pixels from the down point, on either axis, that the pointer must exceed before
	 * movement counts as a drag rather than a tap.
	 */
	private static final int TAP_AREA = 7;

	/**
	 * These ids serve both as RelativeLayout anchors for placing the other buttons and as the way
	 * a shared click listener identifies the button that was tapped.
	 */
	public static final int HOME_BUTTON_STORE_ID = 1;
	public static final int HOME_BUTTON_DEBUG_ID = 2;
	public static final int HOME_BUTTON_VISIBLE_ID = 3;

	private final RelativeLayout mMovingFrame;

	private final ImageView mHomeButton;
	private final ImageView mHomeDebug;
	private final ImageView mHomeVisible;

	private final LayoutParams mMovingParams;

	private boolean mIsDragging;
	/**
	 * The previous event gives the per-move delta, and the down event gives the tap-area origin;
	 * both are copies held until the next up.
	 */
	private MotionEvent lastEvent;
	private MotionEvent downEvent;
	private View.OnClickListener mClickListener;

	public DraggedLayout(Context context) {
		super(context);

		mMovingFrame = new RelativeLayout(context);
		mMovingParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mMovingParams.gravity = Gravity.TOP;
		addView(mMovingFrame, mMovingParams);

		// set home button with raw resource icon
		RelativeLayout.LayoutParams storeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mHomeButton = new ImageView(context);
		mHomeButton.setLayoutParams(storeParams);
		mHomeButton.setId(HOME_BUTTON_STORE_ID);
		mHomeButton.setImageResource(R.drawable.home_go);
		mMovingFrame.addView(mHomeButton);

		// set hide button with raw resource icon
		RelativeLayout.LayoutParams visibleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		visibleParams.setMargins(MARGIN, 0, 0, 0);
		mHomeVisible = new ImageView(context);
		mHomeVisible.setLayoutParams(visibleParams);
		visibleParams.addRule(RelativeLayout.RIGHT_OF, mHomeButton.getId());
		mHomeVisible.setId(HOME_BUTTON_VISIBLE_ID);
		mHomeVisible.setImageResource(R.drawable.home_hide);
		mMovingFrame.addView(mHomeVisible);

		RelativeLayout.LayoutParams debugParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		debugParams.setMargins(MARGIN, 0, 0, 0);

		// set debug button with raw resource icon
		mHomeDebug = new ImageView(context);
		mHomeDebug.setLayoutParams(debugParams);
		debugParams.addRule(RelativeLayout.RIGHT_OF, mHomeButton.getId());
		debugParams.addRule(RelativeLayout.ALIGN_BOTTOM, mHomeButton.getId());
		mHomeDebug.setId(HOME_BUTTON_DEBUG_ID);
		mHomeDebug.setImageResource(R.drawable.home_debug);
		mMovingFrame.addView(mHomeDebug);
	}

	public void setListener(View.OnClickListener listener) {
		mClickListener = listener;
		setListeners();
	}

	private void setListeners() {
		mHomeButton.setOnClickListener(mClickListener);
		mHomeDebug.setOnClickListener(mClickListener);
		mHomeVisible.setOnClickListener(mClickListener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// The event is copied with obtain because the framework reuses the object it passes
			// in.
			downEvent = MotionEvent.obtain(ev);
			break;

		case MotionEvent.ACTION_UP:
			lastEvent = null;
			downEvent = null;
			// Returning true after a drag intercepts the rest of the gesture, so the child under
			// the finger is cancelled instead of clicked.
			if (mIsDragging) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
				mIsDragging = false;
				return true;
			}
			break;

		case MotionEvent.ACTION_MOVE:

			if (lastEvent != null) {
				int diffX = (int) (ev.getX() - lastEvent.getX());
				int diffY = (int) (ev.getY() - lastEvent.getY());

				// dragging starts once the pointer has left the tap area on either axis
				if (mIsDragging || downEvent == null || (Math.abs(ev.getX() - downEvent.getX()) > TAP_AREA || Math.abs(ev.getY() - downEvent.getY()) > TAP_AREA)) {
					// Each clamp shrinks the delta so the frame stays inside this view; for
					// example, with the frame's left at 5 and diffX of -12, diffX becomes -5 and
					// the new left is 0.
					if (mMovingFrame.getLeft() + diffX < 0) {
						diffX = -mMovingFrame.getLeft();
					}

					if (mMovingFrame.getRight() + diffX > getWidth()) {
						diffX = getWidth() - mMovingFrame.getRight();
					}

					if (mMovingFrame.getTop() + diffY < 0) {
						diffY = -mMovingFrame.getTop();
					}

					if (mMovingFrame.getBottom() + diffY > getHeight()) {
						diffY = getHeight() - mMovingFrame.getBottom();
					}

					// The frame is positioned only by its top and left margins under TOP gravity,
					// and setLayoutParams is what triggers the relayout.
					mMovingParams.setMargins(mMovingFrame.getLeft() + diffX, mMovingFrame.getTop() + diffY, 0, 0);
					mMovingFrame.setLayoutParams(mMovingParams);

					mIsDragging = true;
				}
			}

			break;
		}

		// Every event is stored, so the next move's delta is relative to this one and not to the
		// gesture start.
		lastEvent = MotionEvent.obtain(ev);
		// Returning false hands events to the children, which lets taps within the tap area still
		// click.
		return false;
	}
}
