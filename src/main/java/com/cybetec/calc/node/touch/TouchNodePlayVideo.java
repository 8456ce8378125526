package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.calc.node.ui.UINodeVideo;

/**
 * Plays the video of the given video node.
 */
public class TouchNodePlayVideo extends TouchNode {
	public UINodeVideo uiNodeVideo;

	public TouchNodePlayVideo(Rect rect, int event, int deep, UINodeVideo uiNodeVideo) {
		super(rect, event, deep);
		this.uiNodeVideo = uiNodeVideo;
	}
}
