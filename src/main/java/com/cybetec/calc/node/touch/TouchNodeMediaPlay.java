/*
 * Touch area describing media to play, with its uri, command, tag and start options.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;
import android.net.Uri;

import com.cybetec.model.data.Command;

public class TouchNodeMediaPlay extends TouchNode {
	public boolean isVideo;
	public Command command;
	public Uri uri;
	/**
	 * Hides TouchNode.articleId, so code holding a TouchNode reference reads the inherited field
	 * instead of this one.
	 */
	public String articleId;
	public int tagId;
	/**
	 * Starts at -1.
	 */
	public int startPosition = -1;
	public boolean fromDownloads;
	public boolean onlyNewPlay;

	public TouchNodeMediaPlay(Rect rect, int event, int deep) {
		super(rect, event, deep);
	}
}
