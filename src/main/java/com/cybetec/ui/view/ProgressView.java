package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cybetec.util.Utils;

/**
 * A view implementation which displays a progress bar. Each progress bar consists of three parts: The <i>track</i>
 * background which shows the entire range of progress not covered by the progress bar, the <i>track</i> itself which is shown
 * over the background and clipped based on the current progress, and the <i>thumb</i> which is offset into the track based on the
 * current progress. The track can be drawn with colors or with custom drawables, and the thumb with a custom drawable.
 * 
 */
public class ProgressView extends View {

	/**
	 * Interface definition for a callback to be invoked when the progress level changed.
	 */
	public interface ProgressChangeListener {
		/**
		 * Notification that the progress level has changed.
		 */
		void onProgressChanged(int progress, boolean fromTouch);
	}

	private int mWidth;
	private int mHeight;

	private Paint mPaint;

	private float mThumbSize;

	private float mProgressSize;

	private int mProgress;
	private int mMax;

	private int mProgressColor = Color.BLUE;
	private int mBackgroundColor = Color.GRAY;

	private static final int PROGRESS_NONE = 0;
	private static final int PROGRESS_COLOR = 1;
	private static final int PROGRESS_DRAWABLE = 2;
	private int mProgressType = PROGRESS_COLOR;

	private Drawable mBgDrawable;
	private Drawable mProgressDrawable;
	private BitmapDrawable mThumbDrawable;

	private int mScaledTouchSlop;

	private boolean mIsDragging;
	private float mTouchDownX;
	private ProgressChangeListener mListener;

	private boolean mRTL;
	
	/**
	 * Static, so it is shared by all instances: true from any view's DOWN until its UP or CANCEL.
	 */
	public static boolean sIsSeekBarSliding = false;

	public ProgressView(Context context) {
		super(context);
		setWillNotDraw(false);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		// Default sizes scale with Utils.sDimensionScale; onLayout caps them to the view height.
		mProgressSize = 3 * Utils.sDimensionScale;
		mThumbSize = 9 * Utils.sDimensionScale;

		mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Set the current progress.
	 * 
	 * @param progress
	 *            Progress from 0 to maximum.
	 */
	public void setProgress(final int progress) {

		// Clamps to 0..mMax-1, e.g. with mMax 100, 150 becomes 99. Expects setMax to have been
		// called first, since mMax starts at 0.
		int p;

		if (progress < 0) {
			p = 0;
		} else if (progress >= mMax) {
			p = mMax - 1;
		} else {
			p = progress;
		}

		mProgress = p;

		// postInvalidate lets this be called off the UI thread.
		postInvalidate();

	}

	/**
	 * Get the current progress.
	 */
	public int getProgress() {
		return mProgress;
	}

	/**
	 * Set the maximum progress level. Values not greater than one set it to 100.
	 * 
	 * @param max
	 *            maximum progress.
	 */
	public void setMax(int max) {

		// The max must exceed 1 because drawing divides by mMax - 1.
		mMax = (max > 1) ? max : 100;
	}

	/**
	 * Get the maximum progress.
	 */
	public int getMax() {
		return mMax;
	}

	/**
	 * Set a {@link ProgressChangeListener} to the progress view.
	 */
	public void setProgressChangeListener(ProgressChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Set a custom progress bar by colors.
	 * 
	 * @param bgColor
	 *            Background color of the progress bar.
	 * @param progressColor
	 *            Color of the current progress.
	 */
	public void setProgressColor(int bgColor, int progressColor) {
		mProgressType = PROGRESS_COLOR;

		mBackgroundColor = bgColor;
		mProgressColor = progressColor;
	}

	/**
	 * Set a custom progress bar by drawables.
	 * 
	 * @param bgDrawable
	 *            Background drawable of the progress bar.
	 * @param progressDrawable
	 *            Drawable of the current progress.
	 *            @param size the height of the progress bar.
	 */
	public void setProgressDrawable(Drawable bgDrawable, Drawable progressDrawable, int size) {
		mProgressType = PROGRESS_DRAWABLE;

		mBgDrawable = bgDrawable;
		mProgressDrawable = progressDrawable;
		mProgressSize = size;
	}

	/**
	 * Clear the custom progress drawable.
	 */
	public void clearProgressDrawable() {
		mProgressType = PROGRESS_NONE;
	}

	/**
	 * Set custom thumb.
	 * 
	 * @param thumbDrawable
	 *           Drawable of the thumb.
	 * @param size Size of the thumb.
	 */
	public void setThumb(BitmapDrawable thumbDrawable, int size) {
		mThumbDrawable = thumbDrawable;
		mThumbSize = size;
	}

	/**
	 * Set the progress bar to RTL mode. This inverts the x-axis.
	 * 
	 * @param RTL
	 *            whether the progress bar is laid out right to left.
	 */
	public void setRTL(boolean RTL) {
		mRTL = RTL;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		mHeight = (bottom - top);
		mWidth = (right - left);

		// The cap is permanent: a later, taller layout does not restore the earlier sizes.
		mThumbSize = Math.min(mThumbSize, mHeight);
		mProgressSize = Math.min(mProgressSize, mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mRTL) {
			// Mirrors the drawing around the center; touch input is mirrored separately in
			// onTouchEvent.
			canvas.scale(-1, 1, (float) getWidth() / 2, (float) getHeight() / 2);
		}

		// Thumb offset along the usable width, e.g. mMax 101, progress 50, width 200, thumb 20:
		// 0.5 * 180 = 90, so thumbLeft is 100.
		float progress = ((float) mProgress / (mMax - 1)) * (mWidth - mThumbSize);
		float left = mThumbSize / 2;
		float right = mWidth - mThumbSize / 2;
		float top = (mHeight - mProgressSize) / 2;
		float bottom = (mHeight + mProgressSize) / 2;
		float thumbLeft = left + progress;

		if (mProgressType == PROGRESS_COLOR) {
			mPaint.setColor(mBackgroundColor);
			// The color track spans the full width, whereas the drawables are inset by half a
			// thumb on each side.
			canvas.drawRect(0, top, mWidth, bottom, mPaint);
			mPaint.setColor(mProgressColor);
			canvas.drawRect(0, top, thumbLeft, bottom, mPaint);

		} else if (mProgressType == PROGRESS_DRAWABLE) {
			mBgDrawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
			mBgDrawable.draw(canvas);

			canvas.save();
			// Clipping reveals the progress drawable only up to the thumb position.
			canvas.clipRect(0, 0, thumbLeft, mHeight);

			mProgressDrawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
			mProgressDrawable.draw(canvas);

			canvas.restore();
		}

		float thumbTop = (mHeight - mThumbSize) / 2;
		if (mThumbDrawable != null) {
			// The drawable spans progress to progress + thumb size, so its center lands on left +
			// progress, where the fill ends.
			mThumbDrawable.setBounds(0, 0, (int) mThumbSize, (int) mThumbSize);
			canvas.save();
			canvas.translate(progress, thumbTop);
			mThumbDrawable.draw(canvas);
			canvas.restore();

		} else {
			mPaint.setColor(Color.RED);
			canvas.drawCircle(left + progress, mHeight / 2f, mThumbSize / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isEnabled()) {
			return false;
		}

		if (mRTL) {
			// The event is mirrored in place, so the same left-to-right mapping serves both
			// directions.
			event.setLocation(getWidth() - event.getX(), event.getY());
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchDownX = event.getX();
			sIsSeekBarSliding = true;
			break;

		case MotionEvent.ACTION_UP:
			if (mIsDragging) {
				trackTouchEvent(event);
				onStopTrackingTouch();
				setPressed(false);
			} else {
				// A tap without a drag still jumps the progress to the touch point.
				trackTouchEvent(event);
			}
			invalidate();
			sIsSeekBarSliding = false;
			break;

		case MotionEvent.ACTION_MOVE:
			// Dragging starts once horizontal movement exceeds the touch slop; progress follows
			// the finger even before that.
			if (!mIsDragging && Math.abs(event.getX() - mTouchDownX) > mScaledTouchSlop) {
				setPressed(true);
				onStartTrackingTouch();
				// Stops the parent from intercepting, e.g. to scroll, for the rest of the gesture.
				attemptClaimDrag();
			}
			trackTouchEvent(event);
			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				onStopTrackingTouch();
				setPressed(false);
			}
			invalidate();
			sIsSeekBarSliding = false;
			break;
		}
		return true;
	}

	protected void onStartTrackingTouch() {
		mIsDragging = true;
	}

	protected void onStopTrackingTouch() {
		mIsDragging = false;
	}

	/**
	 * @return true if the progress view is currently being dragged.
	 */
	public boolean isDragging() {
		return mIsDragging;
	}

	void attemptClaimDrag() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void trackTouchEvent(MotionEvent event) {
		// Touch mapping takes the thumb as half the view height, not mThumbSize, e.g. height 40,
		// width 240: x of 20 gives 0 and x of 220 gives 1.
		final int thumbSize = mHeight / 2;
		float offset = (event.getX() - thumbSize) / (mWidth - 2 * thumbSize);

		if (offset < 0.0f) {
			offset = 0.0f;
		}

		if (offset > 1.0f) {
			offset = 1.0f;
		}

		// Truncates, e.g. offset 0.5 with mMax 101 gives 50.
		mProgress = (int) (offset * (mMax - 1));

		// fromTouch is true only for the UP event.
		if (mListener != null)
			mListener.onProgressChanged(mProgress, event.getAction() == MotionEvent.ACTION_UP);
	}
}
