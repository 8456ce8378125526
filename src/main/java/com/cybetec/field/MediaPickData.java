package com.cybetec.field;

/**
 * A picked photo or video: its file path and the name it is uploaded under.
 */
public class MediaPickData {
	public final String path;
	public final String name;

	public MediaPickData(String path, String name) {
		this.path = path;
		this.name = name;
	}
}
