/*
 * Touch area for sharing that holds an article id string, a command, a screenshot message, a panel
 * id and a tag id.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.model.data.Command;

public class TouchNodeShare extends TouchNode {

	public String article;
	public Command command;
	public String screenshotMsg;
	public int panelId;
	public int tagId;

	public TouchNodeShare(Rect rect, int event, int deep, String article, Command command) {
		super(rect, event, deep);
		this.article = article;
		this.command = command;
	}
}
