/*
 * Drawn image node with gravity, scale type, corner rounding, scale factor, rotation and a normal
 * and a focused picture.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.BasePanel;

public class UINodeImage extends UINodeDrawObject {
	/**
	 * Vertical and horizontal gravity share values: TOP and LEFT are 0, BOTTOM and RIGHT are 1,
	 * and CENTER is 2 on both axes.
	 */
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int CENTER = 2;

	/**
	 * Scale types form a separate set from 0 to 4, so FIT equals 0 like TOP without meaning the
	 * same thing.
	 */
	public static final int STRETCH = 1;
	public static final int FIT = 0;
	public static final int CROP = 2;
	public static final int NONE = 3;
	public static final int REPEAT = 4;

	public int vertGravity = UINodeImage.CENTER;
	public int horGravity = UINodeImage.CENTER;
	public int scaleType = UINodeImage.NONE;
	public int roundCorners;
	/**
	 * Starts at -1.
	 */
	public float pictureScale = -1;
	public ScreenPicture picture;
	public ScreenPicture focusedPicture;
	/**
	 * Starts true.
	 */
	public boolean isStatic = true;
	public boolean responsive;
	public int rotation;
	public boolean visibleWhileVideoLoading;

	public UINodeImage(Rect rect, UINodeContainer parentNode, int deep, BasePanel node) {
		super(rect, parentNode, deep, node);
	}
}
