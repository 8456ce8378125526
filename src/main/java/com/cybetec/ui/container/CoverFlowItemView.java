/*
 * A cover-flow item container that draws itself in one of two ways: a 3D camera rotation about its
 * centre in "disco" mode, or a plain translate-and-scale otherwise. The transform values are
 * pushed in from outside through the setters and read back by onDraw. Touch is handled only while
 * the item is marked active. A linked-panel change that matches this item's node link is forwarded
 * to the CoverFlowItem given through setParent.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.ui.coverflow.CoverFlow;
import com.cybetec.util.text.TextViewUtils;

public class CoverFlowItemView extends SimpleContainerView implements ILinkToPanel {
	
	/**
	 * Chooses the branch in onDraw: camera rotation when true, mShiftX/mShiftY translation plus
	 * mScaleX/mScaleY scaling when false.
	 */
	private boolean mIsDisco;
	
	private float mScaleX = 1.f;
	private float mScaleY = 1.f;
	
	private CoverFlow.CoverFlowItem mParent;
	
	private float mShiftX = 0.f;
	private float mShiftY = 0.f;
	
	/**
	 * Y-axis rotation in degrees, used only in disco mode; its sign on screen comes from mOffset.
	 */
	private float mRotation = 90.f;
	/**
	 * Only the sign matters: zero or positive rotates by +mRotation, negative by -mRotation.
	 */
	private int mOffset = 0;
	private int mIndex;
	private boolean mIsActive;
	
	public CoverFlowItemView(Context context, UINodeContainer node, PageContainerView pageView, int index) {
		super(context, node, pageView);
		mIndex = index;
	}
	
	public void setParent(CoverFlow.CoverFlowItem parent) {
		mParent = parent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While inactive this returns false without calling super, so the event is not consumed
		// here.
		return mIsActive && super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mIsActive && super.onInterceptTouchEvent(ev);
	}
	
	public void setActive(boolean isActive) {
		mIsActive = isActive;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mIsDisco) {
			// The camera is pushed 200 units along z before it rotates. The resulting matrix is
			// wrapped by pre/post translations so the rotation pivots on the view centre. For
			// example, a 200x100 view is shifted by (-100,-50) and then back by (100,50); the
			// halves use integer division.
			Camera camera = new Camera();
			camera.translate(0, 0, 200);
			if (mOffset >= 0) {
				camera.rotateY(mRotation);
			} else if (mOffset < 0) {
				camera.rotateY(-mRotation);
			}
			camera.save();
			Matrix m = new Matrix();
			camera.getMatrix(m);
			m.preTranslate(-getWidth() / 2, -getHeight() / 2);
			m.postTranslate(getWidth() / 2, getHeight() / 2);
			camera.restore();
			canvas.concat(m);
		} else {
			// The translation is applied before scaling, so the shift is in unscaled pixels and
			// scaling pivots at the shifted origin.
			canvas.translate(mShiftX, mShiftY);
			canvas.scale(mScaleX, mScaleY);
		}
		super.onDraw(canvas);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	protected void setDisco(boolean isDisco) {
		mIsDisco = isDisco;
	}
	
	public void setScale(float scaleX, float scaleY) {
		mScaleX = scaleX;
		mScaleY = scaleY;
	}
	
	public float getCoverFlowScaleX() {
		return mScaleX;
	}
	
	public float getCoverFlowScaleY() {
		return mScaleY;
	}
	
	public void setTranslate(float x, float y) {
		mShiftX = x;
		mShiftY = y;
	}
	
	public void setOffset(int offset) {
		mOffset = offset;
	}
	
	/**
	 * Stores only the angle that disco drawing uses; View's own rotation property is left
	 * unchanged by this override.
	 */
	@Override
	public void setRotation(float rotation) {
		mRotation = rotation;
	}
	
	@Override
	public float getRotation() {
		return mRotation;
	}
	
	/**
	 * Reports only the horizontal scale, even when mScaleY differs.
	 */
	public float getDrawScale() {
		return mScaleX;
	}
	
	/**
	 * Runs the same handler as a real touch on the container's click node; it does nothing if
	 * there is none.
	 */
	public void simulateClick() {
	     TouchNode tn = mNodeContainer.findClickNode();
	     if(tn != null) {
	         handleTouchNode(tn);
	     }
	}

	@Override
	public void onLinkedPanelChanged(int panelId, int panelPosition, int pageOrder,
			String articleId) {
		// Forwards only when the link matches both the panel and the article and its position
		// equals panelPosition; setParent must have been called first.
		if (TextViewUtils.checkLinkedPanel(mNodeContainer.link, panelId, articleId)
				&& panelPosition == mNodeContainer.link.position) {
			mParent.onLinkedPanelChanged();
		}
	}

	public int getIndex() {
		return mIndex;
	}
	
}
