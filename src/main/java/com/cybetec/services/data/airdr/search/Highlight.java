package com.cybetec.services.data.airdr.search;

/**
 * A matched span of a keyword's text: start is its first character, end the one after its last.
 */
public class Highlight {
	public final int start;
	public final int end;

	public Highlight(int start, int length) {
		this.start = start;
		this.end = start + length;
	}
}
