/*
 * Touch area that carries a command and an optional data object.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.model.data.Command;

public class TouchNodeCommand extends TouchNode {

	public Command command;
	public Object data;

	public TouchNodeCommand(Rect rect, int event, int deep, Command command, Object data) {
		super(rect, event, deep);
		this.command = command;
		this.data = data;
	}


	/**
	 * Delegates to the full constructor with data set to null.
	 */
	public TouchNodeCommand(Rect rect, int event, int deep, Command command) {
		this(rect, event, deep, command, null);
	}
}
