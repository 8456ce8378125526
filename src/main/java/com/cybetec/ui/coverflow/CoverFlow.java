package com.cybetec.ui.coverflow;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.ui.container.CoverFlowItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows page items side by side with the selected one in front: only it takes touches, and the
 * others are moved aside, made smaller (or turned, in disco mode) by their distance from it.
 */
public class CoverFlow extends FrameLayout {

	/** Scale lost per step away from the selected item. */
	private static final float SCALE_STEP = 0.2f;
	/** Turn of the items beside the selected one, in disco mode. */
	private static final float DISCO_ROTATION = 45.f;

	private final List<CoverFlowItem> mItems = new ArrayList<CoverFlowItem>();
	private int mSelected = -1;
	private final GestureDetector mGestureDetector;

	/**
	 * Links an item view to the cover flow; a linked panel change on the item brings it to the
	 * front.
	 */
	public class CoverFlowItem {
		private final CoverFlowItemView mView;

		CoverFlowItem(CoverFlowItemView view) {
			mView = view;
			view.setParent(this);
		}

		public CoverFlowItemView getView() {
			return mView;
		}

		public void onLinkedPanelChanged() {
			select(mItems.indexOf(this));
		}
	}

	public CoverFlow(Context context) {
		super(context);
		// the items beside the selected one are drawn out of their own bounds
		setClipChildren(false);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// a horizontal swipe to the left shows the next item, to the right the previous
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				select(mSelected + (velocityX < 0 ? 1 : -1));
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// the selected item takes its own taps; a tap beside it shows the item on that side
				if (mSelected < 0) {
					return false;
				}
				View view = mItems.get(mSelected).mView;
				if (e.getX() < view.getLeft()) {
					select(mSelected - 1);
				} else if (e.getX() >= view.getRight()) {
					select(mSelected + 1);
				}
				return true;
			}
		});
	}

	/**
	 * The gestures are watched on every touch, also on those the selected item handles.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}

	public void addItem(CoverFlowItemView view) {
		mItems.add(new CoverFlowItem(view));
		addView(view);
		if (mSelected < 0) {
			select(0);
		} else {
			update();
		}
	}

	public void select(int position) {
		if (position < 0 || position >= mItems.size()) {
			return;
		}
		mSelected = position;
		update();
	}

	/**
	 * A scroll button's move: direction 0 (right) shows the next item, 1 (left) the previous.
	 */
	public void simulateTouch(int direction) {
		if (direction == 0) {
			select(mSelected + 1);
		} else if (direction == 1) {
			select(mSelected - 1);
		}
	}

	/**
	 * Places every item by its offset from the selected one, centred on its own place, and puts
	 * the selected item on top.
	 */
	private void update() {
		for (int i = 0; i < mItems.size(); ++i) {
			CoverFlowItemView view = mItems.get(i).mView;
			int width = view.getLayoutParams().width;
			int height = view.getLayoutParams().height;
			int offset = i - mSelected;
			float scale = Math.max(0.f, 1.f - Math.abs(offset) * SCALE_STEP);
			view.setOffset(offset);
			view.setActive(offset == 0);
			view.setScale(scale, scale);
			view.setRotation(offset == 0 ? 0.f : DISCO_ROTATION);
			// each step moves the item by half its scaled width
			view.setTranslate(offset * width * scale / 2.f + width * (1.f - scale) / 2.f, height * (1.f - scale) / 2.f);
			view.invalidate();
		}
		if (mSelected >= 0) {
			mItems.get(mSelected).mView.bringToFront();
		}
	}
}
