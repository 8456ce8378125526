package com.cybetec.calc.node.ui;

import android.graphics.Rect;
import android.net.Uri;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.model.data.BasePanel;
import com.cybetec.plugin.GMPlugIn;

/**
 * The constructor sets none of these fields, so flags start false and references start null until
 * assigned.
 */
public class UINodeVideo extends UINodeView
{
	// auto-play flag
	public boolean autoPlay;
	// VAST URL
	public String vast;
	// Remote id
	public String remoteId;
	// video data to display
	public Uri uri;
	// if true, play in external viewer
	public boolean external;
	public String articleId;
	public GMPlugIn plugIn;
	// If true, play video inside page
	public boolean insidePage;
	// Touch node
	public TouchNode clickNode;

	public UINodeVideo(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}
}
