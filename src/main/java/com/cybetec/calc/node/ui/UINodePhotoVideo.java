package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.data.BasePanel;

/**
 * Shared node for photos and videos; photo tells which and is fixed at construction.
 */
public class UINodePhotoVideo extends UINodeView
{
	public int scaleType;
	public int roundCorners;
	public boolean photo;
	// Zoom settings
	public int minZoom;
	/**
	 * Zoom values are not set here and stay 0 until assigned.
	 */
	public int defaultZoom;
	public int maxZoom;
	public boolean zoomEnabled;
	// User field
	public FieldCommon field;

	/**
	 * Creates new node.
	 * @param bounds layout bounds
	 * @param parent parent node
	 * @param index index
	 * @param panel owner panel
	 * @param field user field
	 * @param photo true if photo; false if video
	 */
	public UINodePhotoVideo(Rect bounds, UINodeContainer parent, int index, BasePanel panel, FieldCommon field, boolean photo)
	{
		super(bounds, parent, index, panel);
		this.field = field;
		this.photo = photo;
	}
}
