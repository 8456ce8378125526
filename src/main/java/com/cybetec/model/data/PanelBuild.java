/*
 * Extends BasePanelBuild with per-panel build settings; the copy constructor copies overWidth,
 * overHeight and startScroll after the base copy.
 */
package com.cybetec.model.data;

public class PanelBuild extends BasePanelBuild {

	public String baseArticleId;
	public boolean isDynamicShowHidePanel;
	public String externalCollection;
	public int overWidth;
	public int overHeight;
	public int startScroll;

	PanelBuild(PanelModel m) {
		super(m);
	}

	PanelBuild(PanelBuild src) {
		super(src);

		overWidth = src.overWidth;
		overHeight = src.overHeight;
		startScroll = src.startScroll;
	}
}
