package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.epub.EpubUrl;

/**
 * Acts on a book: action 0 opens it on the page link, 1 archives, 2 downloads it.
 */
public class TouchNodeEpub extends TouchNode {
	public int action;
	public EpubUrl url;
	public int link = -1;

	public TouchNodeEpub(Rect rect, int event, int deep, int action, EpubUrl url) {
		super(rect, event, deep);
		this.action = action;
		this.url = url;
	}
}
