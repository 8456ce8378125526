/*
 * Pairs an auto-hide view with a snap view inside one parent. The auto-hide view slides out or in
 * with an edge animation chosen by align. The snap view moves between its normal rectangle and a
 * rectangle shifted by the auto-hide view's size. onViewAdded must run once both views are set: it
 * computes the shifted rectangle and shows the auto-hide view without animation, which places the
 * snap view at the shifted position. The node's visible flag is the shared state that lets hide
 * and show act only when the state actually changes.
 */
package com.cybetec.ui.container.scroll;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cybetec.R;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.util.CompleteListener;

class FloatingPanel {

	UIContainerView autoHideView;
	UIContainerView snapView;

	private ViewGroup parent;
	private int align;

	/**
	 * snapNormalRect is the snap node's own rect object, not a copy; snapOffsetRect is a copy
	 * moved by the auto-hide view's width or height.
	 */
	private Rect snapNormalRect;
	private Rect snapOffsetRect;

	FloatingPanel(ViewGroup parent, int align) {
		this.parent = parent;
		this.align = align;
	}

	void onViewAdded() {
		if (autoHideView != null && snapView != null) {
			snapNormalRect = snapView.getNode().rect;
			snapOffsetRect = new Rect(snapNormalRect);

			// Align 0 and 1 shift the copy vertically by the auto-hide height; 2 and any other
			// value shift it horizontally by the width. Example: align 0, auto-hide 100x40, snap
			// top 200 and bottom 260 gives an offset top of 240 and bottom of 300.
			int hide = autoHideView.getNode().rect.width();
			int down = autoHideView.getNode().rect.height();
			switch (align) {
			case 0:
				snapOffsetRect.top += down;
				snapOffsetRect.bottom += down;
				break;
			case 1:
				snapOffsetRect.top -= down;
				snapOffsetRect.bottom -= down;
				break;
			case 2:
				snapOffsetRect.left += hide;
				snapOffsetRect.right += hide;
				break;
			default:
				snapOffsetRect.left -= hide;
				snapOffsetRect.right -= hide;
				break;
			}

			// The flag is cleared first because showAutoHideView acts only when visible is false;
			// without this the snap view would never be moved to the offset rectangle.
			autoHideView.getNode().visible = false; // trick to force
													// visibility
			showAutoHideView(false);
		}
	}

	void hideAutoHideView() {
		// Does nothing when already hidden, so repeated calls do not restart the slide-out.
		if (autoHideView != null && autoHideView.getNode().visible) {
			int anim;
			switch (align) {
			case 0:
				anim = R.anim.scroll_top_out;
				break;
			case 1:
				anim = R.anim.scroll_bottom_out;
				break;
			case 2:
				anim = R.anim.scroll_left_out;
				break;
			default:
				anim = R.anim.scroll_right_out;
				break;
			}

			// The flag flips at once, but the view stays laid out until the 200 ms animation
			// completes and only then becomes GONE.
			autoHideView.getNode().visible = false;

			Animation a = AnimationUtils.loadAnimation(parent.getContext(),
					anim);
			a.setDuration(200);
			PageAnimationLauncher.startAnimationForView(autoHideView, a,
					new CompleteListener() {

						@Override
						public void complete() {
							autoHideView.setVisibility(View.GONE);
						}

					});
			if (snapView != null) {
				snapView.getNode().rect = snapNormalRect;

				// The cast requires the snap view to use FrameLayout parameters; the margins carry
				// the normal rectangle's left and top.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snapView.getLayoutParams();
				lp.leftMargin = snapNormalRect.left;
				lp.topMargin = snapNormalRect.top;
				snapView.setLayoutParams(lp);

				parent.requestLayout();
			}
		}
	}

	/**
	 * animate is false only for the initial placement from onViewAdded.
	 */
	void showAutoHideView(boolean animate) {
		if (autoHideView != null && !autoHideView.getNode().visible) {
			autoHideView.setVisibility(View.VISIBLE);
			autoHideView.getNode().visible = true;
			if (animate) {
				int anim;
				switch (align) {
				case 0:
					anim = R.anim.scroll_top_in;
					break;
				case 1:
					anim = R.anim.scroll_bottom_in;
					break;
				case 2:
					anim = R.anim.scroll_left_in;
					break;
				default:
					anim = R.anim.scroll_right_in;
					break;
				}

				Animation a = AnimationUtils.loadAnimation(
						parent.getContext(), anim);
				a.setDuration(200);
				PageAnimationLauncher.startAnimationForView(autoHideView, a,
						null);
			}

			if (snapView != null) {
				// While the panel is shown, the snap view sits at the offset rectangle, beside the
				// panel.
				snapView.getNode().rect = snapOffsetRect;

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snapView.getLayoutParams();
				lp.leftMargin = snapOffsetRect.left;
				lp.topMargin = snapOffsetRect.top;
				snapView.setLayoutParams(lp);

				parent.requestLayout();
			}
		}
	}

}
