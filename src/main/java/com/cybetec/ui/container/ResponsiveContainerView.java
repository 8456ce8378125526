/*
 * On scroll, moves the top edge of the container's first image painter down to the scroll value
 * and fades its first child view out over 75% of the node height.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.view.View;

import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.ui.container.draw.DrawImage;
import com.cybetec.ui.container.draw.DrawObjectBase;

public class ResponsiveContainerView extends SimpleContainerView {

	View fadeContainer;
	DrawImage image;
	/**
	 * Field initializers run after the super constructor, so mNodeContainer is already set. For
	 * example, a height of 400 fades over 300.
	 */
	float fadeHeight = mNodeContainer.rect.height() * .75F;

	public ResponsiveContainerView(Context context, UINodeContainer node, PageContainerView pageView) {
		super(context, node, pageView);
	}

	@Override
	protected void fillNodes() {
		super.fillNodes();
		// Keeps the first DrawImage painter; onScroll needs one to be found.
		for (DrawObjectBase b : painters) {
			if (b instanceof DrawImage) {
				image = (DrawImage)b;
				break;
			}
		}
		
		if (getChildCount() > 0) {
			// get first child container
			fadeContainer = getChildAt(0);
		}
	}

	public void onScroll(int scroll) {
		image.getRect().top = scroll;
		// The image stops drawing once its top reaches its bottom.
		image.needDraw = image.getRect().top < image.getRect().bottom;
		if (fadeContainer != null) {
			// For example, a scroll of 150 with fadeHeight 300 gives alpha 0.5, and a scroll of
			// 300 or more gives 0. A negative scroll is clamped to 1.
			float alpha = Math.max(1.f - (float)scroll / fadeHeight, 0);
			alpha = Math.min(alpha, 1);
			fadeContainer.setAlpha(alpha);
		}
		invalidate();
	}
}
