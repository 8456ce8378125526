/*
 * Plays a two-stage page turn between two sets of page views, working on bitmap copies instead of
 * the live views. createHalfPages renders each page to a bitmap, splits it at the horizontal
 * midpoint and puts the pieces into two clipping layers, iLeft and iRight, which sit in one
 * full-size frame. start builds one such split for the incoming pages and one for the outgoing
 * pages, then hides the real views. It runs a scale animation on one half while that animation's
 * per-frame callback narrows the clip of another half. When the first half ends the second is
 * chained, and a final step shows the incoming views again, removes the overlay and recycles every
 * cut bitmap.
 */
package com.cybetec.ui.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cybetec.R;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.AnimUtils;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.List;

public class PageAnimationProcess extends FrameLayout {

	public FrameLayout layout;
	/**
	 * The two halves built by createHalfPages; they are null until it runs, and start reads them
	 * right after calling it.
	 */
	public CutLayout iLeft, iRight;
	
	public PageAnimationProcess(Context context) {
		super(context);
	}

	/**
	 * Draws its children only inside the horizontal strip left..right, so a half can be revealed
	 * or hidden gradually without changing its children; it starts with the whole strip 0..width
	 * visible.
	 */
	class CutLayout extends FrameLayout {
		int left = 0;
		int width;
		int right = 0;
		public CutLayout(Context context, int width) {
			super(context);
			this.left = 0;
			this.width = width;
			this.right = width;
		}
		
		/**
		 * Moves the left edge of the visible strip to fraction c of the width: c = 0.25 on a
		 * 240-wide half shows 60..240. invalidate makes the new clip apply on the next draw.
		 */
		public void cutFromLeft(float c) {
			left = (int) (c * width);
			invalidate();
		}
		
		/**
		 * Moves the right edge the same way: c = 0.5 on a 240-wide half leaves 0..120 visible.
		 */
		public void cutFromRight(float c) {
			right = (int) (c * width);
			invalidate();
		}
		
		@Override
		protected void dispatchDraw(Canvas canvas) {
			// Clipping before the children draw is what hides the cut-off part; the full canvas
			// height is kept.
			canvas.clipRect(left, 0, right, canvas.getHeight());
			super.dispatchDraw(canvas);
		}
	}
	
	/**
	 * Each non-null page is rendered to a full-size bitmap and split at ww. The left piece goes
	 * into iLeft and the right piece into iRight. Every cut bitmap is added to ownedBitmaps for
	 * the caller to recycle. With an odd width, ww rounds down: 481 gives two halves 240 wide.
	 */
	public void createHalfPages(final List<BasePageContainerView> inPopPages, final int width, final int height, final List<Bitmap> ownedBitmaps) {
		int ww = width / 2;
		
		// Both halves are ww wide, and iRight is shifted right by ww, so together they cover
		// 0..2*ww.
		iLeft = new CutLayout(getContext(), ww);
		FrameLayout.LayoutParams iDepthParams = new FrameLayout.LayoutParams(ww, height);
		iLeft.setLayoutParams(iDepthParams);
		
		iRight = new CutLayout(getContext(), ww);
		iDepthParams = new FrameLayout.LayoutParams(ww, height);
		iDepthParams.gravity = Gravity.TOP;
		iDepthParams.leftMargin = ww;
		iRight.setLayoutParams(iDepthParams);
		
		
		for(BasePageContainerView pagePop : inPopPages) {
			if (pagePop == null) continue;
			FrameLayout.LayoutParams viewParams = (LayoutParams) pagePop.getLayoutParams();
			
			// The page is measured and laid out at full size at the origin, so its bitmap holds
			// its content from 0,0; its real on-screen position comes from the margins in
			// viewParams.
			pagePop.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			pagePop.layout(0, 0, width, height);
			Bitmap pagePopBitmap = null;
			// If the full bitmap cannot be allocated, the page is skipped and gets no piece in
			// either half.
			try {
				pagePopBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas csPage = new Canvas(pagePopBitmap);
				pagePop.draw(csPage);
			} catch (OutOfMemoryError e) {
				pagePopBitmap = null;
			}
			
			if (pagePopBitmap == null) continue;
			
			try {
				// handle left side
				if (viewParams.leftMargin < ww) {
					// The left piece runs from the page's own x 0 up to the midpoint, capped at
					// the page width, and keeps the page's margin. With ww 240, leftMargin 100 and
					// width 300, the piece is 140 wide at x 100.
					Bitmap leftCutBitmap = Bitmap.createBitmap(pagePopBitmap, 0, 0, Math.min(ww - viewParams.leftMargin, viewParams.width), viewParams.height);
					ImageView ivL = new ImageView(getContext());
					FrameLayout.LayoutParams ivLParams = new FrameLayout.LayoutParams(leftCutBitmap.getWidth(), leftCutBitmap.getHeight());
					ivLParams.gravity = Gravity.TOP;
					ivLParams.leftMargin = viewParams.leftMargin;
					ivLParams.topMargin = viewParams.topMargin;
					ivL.setImageBitmap(leftCutBitmap);
					ivL.setAdjustViewBounds(true);
					ivL.invalidate();
					ivL.setPadding(0, 0, 0, 0);
					iLeft.addView(ivL, ivLParams);
					ownedBitmaps.add(leftCutBitmap);
				}
	
				// handle right side
				if (viewParams.leftMargin + viewParams.width > ww) {
					// startX is where the midpoint falls inside the page, or 0 for a page lying
					// wholly right of it; the margin is made relative to iRight. In the example
					// above startX is 140, and the piece is 160 wide at iRight's x 0, which is 240
					// on screen. A page at leftMargin 300 with width 100 gives startX 0 and margin
					// 60.
					int startX = Math.max(ww - viewParams.leftMargin, 0);
					Bitmap rightCutBitmap = Bitmap.createBitmap(pagePopBitmap, startX, 0, viewParams.width - startX, viewParams.height);
					ImageView ivR = new ImageView(getContext());
					FrameLayout.LayoutParams ivRParams = new FrameLayout.LayoutParams(rightCutBitmap.getWidth(), rightCutBitmap.getHeight());
					ivRParams.gravity = Gravity.TOP;
					ivRParams.leftMargin = Math.max(0, viewParams.leftMargin - ww);
					ivRParams.topMargin = viewParams.topMargin;
					ivR.setImageBitmap(rightCutBitmap);
					ivR.setAdjustViewBounds(true);
					ivR.invalidate();
					ivR.setPadding(0, 0, 0, 0);
					iRight.addView(ivR, ivRParams);
					ownedBitmaps.add(rightCutBitmap);
				}
			} catch (OutOfMemoryError e) {
				// A failure while cutting abandons only the remaining pieces of this page; a piece
				// already added stays, and the loop goes on with the next page.
				LogSystem.e("OutOfMemoryError in PageAnimation");
			} catch (IllegalArgumentException e) {
				LogSystem.e("IllegalArgumentException, w:" + width + ", viewParams.width: " + viewParams.width + ", startX:" + Math.max(ww - viewParams.leftMargin, 0));
			}
			
			pagePop.destroyDrawingCache();
		}
		
		// The frame that start stacks into the overlay holds iLeft below iRight at width by
		// height.
		layout = new FrameLayout(getContext());
		FrameLayout.LayoutParams layoutLParams = new FrameLayout.LayoutParams(width, height);
		layout.setLayoutParams(layoutLParams);
		layout.addView(iLeft);
		layout.addView(iRight);
	}
	
	/**
	 * Both splits must be built before the covers are picked, because the covers are their iLeft
	 * and iRight fields. ownedBitmaps gathers the cut bitmaps of both splits and is recycled only
	 * in the final step.
	 */
	public static void start( final FrameLayout container,
	                          final List<BasePageContainerView> inPopPages,
	                          final List<BasePageContainerView> outPopPages, 
	                          final int direction,                                             
	                          final int duration,
	                          final CompleteListener listener,
	                          final int width,
	                          final int height) {
		
		final Context ac = container.getContext();
		
		final List<Bitmap> ownedBitmaps = new ArrayList<Bitmap>();
		
		final PageAnimationProcess inFlipper = new PageAnimationProcess(ac);
		inFlipper.createHalfPages(inPopPages, width, height, ownedBitmaps);
		
		final PageAnimationProcess processFlipper = new PageAnimationProcess(ac);
		processFlipper.createHalfPages(outPopPages, width, height, ownedBitmaps);

		final FrameLayout layout = new FrameLayout(ac);
		final CutLayout scaleCoverFirst;
		final CutLayout scaleCoverSecond;
		final CutLayout translateCoverFirst;
		final CutLayout translateCoverSecond;
		
		// For DIRECTION_LEFT, the outgoing right half scales away first over the incoming right
		// half. Then the incoming left half scales in over the outgoing left half. Any other
		// direction mirrors this with left and right swapped.
		if (direction == PagingAnimation.DIRECTION_LEFT) {
			scaleCoverFirst = processFlipper.iRight;
			scaleCoverSecond = inFlipper.iLeft;
			translateCoverFirst = inFlipper.iRight;
			translateCoverSecond = processFlipper.iLeft;
		} else {
			scaleCoverFirst = processFlipper.iLeft;
			scaleCoverSecond = inFlipper.iRight;
			translateCoverFirst = inFlipper.iLeft;
			translateCoverSecond = processFlipper.iRight;
		}
		
		// hide the second animation cover
		scaleCoverSecond.setVisibility(View.INVISIBLE);
		
		container.addView(layout);
		// The outgoing split is added last, so it draws above the incoming split during the first
		// half.
		layout.addView(inFlipper.layout);
		layout.addView(processFlipper.layout);
		
		// The real views are hidden so that only the bitmap copies show; only the incoming views
		// are made visible again at the end.
		for(BasePageContainerView view : inPopPages) {
			view.setVisibility(View.INVISIBLE);
		}

		for(BasePageContainerView view : outPopPages) {
			view.setVisibility(View.INVISIBLE);
		}
		
		// The final step is posted to the container, where it shows the incoming views, drops the
		// overlay, recycles the cut bitmaps and then calls the caller's listener. The overlay is
		// removed before recycling, so no ImageView draws a recycled bitmap.
		final CompleteListener finishListener = new CompleteListener() {			
			@Override
			public void complete() {
				container.post(new Runnable() {
					@Override
					public void run() {
						for(BasePageContainerView view : inPopPages) {
							view.setVisibility(View.VISIBLE);
						}
						layout.setVisibility(View.INVISIBLE);
						container.removeView(layout);
						// release bitmaps
						for(Bitmap bitmap: ownedBitmaps) {
							bitmap.recycle();
						}
						
						if (listener != null) listener.complete();
					}
				});
			}
		};
		
		// The second half swaps which scale cover is visible and raises the incoming split, so its
		// half scales in on top.
		CompleteListener secondHalfListener = new CompleteListener() {
			
			@Override
			public void complete() {
				container.post(new Runnable() {
					@Override
					public void run() {
						scaleCoverFirst.setVisibility(View.INVISIBLE);
						scaleCoverSecond.setVisibility(View.VISIBLE);
						
						inFlipper.layout.bringToFront();
						
						int a = direction == PagingAnimation.DIRECTION_LEFT ? R.anim.scale_in_from_right : R.anim.scale_in_from_left;
						Animation scaleIn = AnimUtils.createAnimation(ac, a, new AnimUtils.TransformListener() {							
							@Override
							public void transform(float f, Transformation t) {
								if (direction == PagingAnimation.DIRECTION_RIGHT) {
									translateCoverSecond.cutFromLeft(f);
								} else {
									translateCoverSecond.cutFromRight(1 - f);
								}
							}
						});
						// Each half gets half the duration by integer division, so 600 and 601
						// both give 300 per half.
						scaleIn.setDuration(duration / 2);
						
						PageAnimationLauncher.startAnimationForView(scaleCoverSecond, 
					         	 scaleIn, finishListener);					
					}
				});
			}
		};
		
		int a = direction == PagingAnimation.DIRECTION_LEFT ? R.anim.scale_out_to_left : R.anim.scale_out_to_right;
		Animation expandFirst = AnimUtils.createAnimation(ac, a, new AnimUtils.TransformListener() {			
			@Override
			public void transform(float f, Transformation t) {
				// translateCoverFirst is clipped in step with the scale: for DIRECTION_RIGHT, f
				// 0.5 keeps 0..120 of a 240-wide half; otherwise cutFromLeft(1 - f) keeps
				// 120..240.
				if (direction == PagingAnimation.DIRECTION_RIGHT) {
					translateCoverFirst.cutFromRight(f);
				} else {
					translateCoverFirst.cutFromLeft(1 - f);
				}		
			}
		});
		expandFirst.setDuration(duration / 2);
		
		// Only the first half starts here; the second half and the final step are chained through
		// the listeners.
		PageAnimationLauncher.startAnimationForView(scaleCoverFirst, expandFirst, secondHalfListener);		
	}

}
