package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Panel;
import com.cybetec.model.data.PanelModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Map panels use the single location string, while menu map panels use the item list instead.
 */
public class UINodeMap extends UINodeView
{
	/**
	 * Map item data.
	 */
	public static class MapItem
	{
		public String id;
		public String location;
		// selected check box for menu maps
		public boolean selected;
		// Item pins
		public ScreenPicture pin;
		public ScreenPicture focusedPin;
		// art idx to invoke
		public int link;
		// article to invoke
		public Article commandArticle;
	}
	// The single location value (for map panels)
	public String location;
	// All items for menu map panels
	public List<MapItem> items = new ArrayList<MapItem>();

	public UINodeMap(Rect bounds, UINodeContainer parent, int index, BasePanel panel)
	{
		super(bounds, parent, index, panel);
	}

	/**
	 * Initialize from panel model data.
	 * @param panel panel definition object
	 */
	@Override
	protected void initFromPanel(Panel panel)
	{
		super.initFromPanel(panel);
		PanelModel model = panel.model;
		// Without a single user field, location stays null. The cast throws ClassCastException if
		// the field is not a FieldCommon.
		if (model.singleUserField != null)
			location = ((FieldCommon) model.singleUserField).getString();
	}
}
