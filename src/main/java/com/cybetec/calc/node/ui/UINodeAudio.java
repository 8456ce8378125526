/*
 * View node for audio; the constructor leaves uri and autoPlay for the caller to set.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;
import android.net.Uri;

import com.cybetec.model.data.BasePanel;

public class UINodeAudio extends UINodeView {
	public Uri uri;
	public boolean autoPlay;

	public UINodeAudio(Rect rect, UINodeContainer parentNode, int deep, BasePanel panel) {
		super(rect, parentNode, deep, panel);
	}
}
