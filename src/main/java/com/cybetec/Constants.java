package com.cybetec;

/**
 * Values shared by several parts of the app.
 */
public class Constants {

    /** The text zoom steps in percent; a text zoom number is an index into it. */
    public static final int[] ZOOM_ARRAY = {80, 90, 100, 110, 125, 150, 175, 200};

    /** The index of 100% in ZOOM_ARRAY. */
    public static final int ZOOM_DEFAULT = 2;
}
