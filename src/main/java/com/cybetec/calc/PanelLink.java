package com.cybetec.calc;

/**
 * Link of a node to a panel shown in another place (a flipper or side panel): the panel id, the
 * panel's article and the page number of the panel the node stands for (-1 when none).
 */
public class PanelLink {
	public final int panelId;
	public final String article;
	public final int position;

	public PanelLink(int panelId, String article, int position) {
		this.panelId = panelId;
		this.article = article;
		this.position = position;
	}

	public PanelLink(int panelId, String article) {
		this(panelId, article, -1);
	}
}
