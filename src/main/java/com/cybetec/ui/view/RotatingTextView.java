package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.view.Gravity;

/**
 * A TextView that supports rotation by 90, 180 and 270 degrees
 * 
 * 
 */
public class RotatingTextView extends AppCompatTextView {

	private int mAngle = 0;

	/**
	 * @param context
	 *            The Context the view is running in, through which it can access the current theme, resources, etc.
	 * 
	 * @param angle
	 *            The initial rotation angle. Valid values are 0, 90, 180 and 270.
	 */
	public RotatingTextView(Context context, int angle) {
		super(context);

		// Gravity is read before any change. Bottom gravity becomes top, so onDraw handles only
		// the top and center cases.
		int gravity = getGravity();

		mAngle = angle;

		// if the gravity has the vertical axis bit set to bottom, set it
		// to top to make it easier to do the drawing
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
		}
	}

	public void setAngle(int degrees) {
		mAngle = degrees;
		requestLayout();
		invalidate();
	}

	public int getAngle() {
		return mAngle;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring with swapped specs and then swapping the result makes the view occupy the
		// rotated text's size.
		if (mAngle == 90 || mAngle == 270) {
			// swap the height and width for the purposes of measurement
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);

			// retrieve the measured values
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			// set the measured values swapped
			setMeasuredDimension(height, width);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint it = getPaint();
		it.setColor(getCurrentTextColor());
		it.drawableState = getDrawableState();
		canvas.save();
		// Angles other than 90, 180 and 270 draw unrotated.
		switch (mAngle) {
		case 90:
			// Each translate brings the rotated text back inside the view bounds; a rotation about
			// the origin alone would draw it outside.
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);
			break;
		case 180:
			canvas.translate(getWidth(), getHeight());
			canvas.rotate(180);
			break;
		case 270:
			canvas.translate(0, getHeight());
			canvas.rotate(-90);
			break;
		}

		if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
			canvas.translate(0, (((mAngle == 90 || mAngle == 270) ? getWidth() : getHeight()) - getLayout().getHeight()) / 2);
		}

		// Padding is applied after rotation, so it is measured in the text's own unrotated frame.
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
