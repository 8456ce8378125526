/*
 * Builds a text style from the attributes of a Style XML element: size, underline, bold and
 * italic, the typeface, the colour with its alpha, reading direction and resize flag.
 */
package com.cybetec.model.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.cybetec.module.application.GaiaApp;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class FontStyle {

	public static final int TEXT_READING_AUTO = -1;
	public static final int TEXT_READING_LTR = 0;
	public static final int TEXT_READING_RTL = 1;

	private static final String TAG_STYLE = "Style";

	public Typeface typeface;
	public float size;
	public int color;
	public int faceStyle;
	public boolean underline;
	public int id;
	public String name;
	public int textReading;
	public boolean fontResize = false;
	public boolean patched;

	private FontStyle() {
	}

	/**
	 * If the parser is not on a Style start tag, nothing is read and the style keeps Java
	 * defaults: size 0, null typeface, colour 0, NORMAL face and textReading 0, which is LTR
	 * rather than AUTO.
	 */
	public static FontStyle createFromXml(XmlPullParser xpp) throws XmlPullParserException, IOException {

		FontStyle style = new FontStyle();

		if (xpp.getEventType() == XmlPullParser.START_TAG && TAG_STYLE.equals(xpp.getName())) {
			style.id = ParseUtils.parseInteger(xpp, "StyleID", 0);
			style.name = ParseUtils.parseString(xpp, "Name", null);
			// The size is scaled by the current sFontScale at parse time, so a later change to the
			// scale does not reach styles already parsed.
			style.size = ParseUtils.parseDimension(xpp, "Size") * Utils.sFontScale;
			style.underline = (ParseUtils.parseInteger(xpp, "Underline", 0) > 0) ? true : false;
			boolean bold = (ParseUtils.parseInteger(xpp, "Bold", 0) > 0) ? true : false;
			boolean italic = (ParseUtils.parseInteger(xpp, "Italic", 0) > 0) ? true : false;

			if (bold && italic)
				style.faceStyle = Typeface.BOLD_ITALIC;
			else if (bold)
				style.faceStyle = Typeface.BOLD;
			else if (italic)
				style.faceStyle = Typeface.ITALIC;
			else
				style.faceStyle = Typeface.NORMAL;

			// FaceAndroid takes priority, and Face is read only when it is absent.
			String face = ParseUtils.parseString(xpp, "FaceAndroid", null);
			if (face == null) {
				face = ParseUtils.parseString(xpp, "Face", null);
			}
			style.typeface = GaiaApp.module().getFonts().findFont(face, bold);
			style.patched = "FbMetali".equals(face) || "FbMetaliBold".equals(face);
			// A missing Color gives black, and a missing FontAlpha gives 255, which is opaque.
			style.color = ParseUtils.parseColor(xpp, "Color", Color.BLACK, "FontAlpha", 255);

			style.textReading = ParseUtils.parseInteger(xpp, "TextReading", TEXT_READING_AUTO);

			style.fontResize = (ParseUtils.parseInteger(xpp, "FontResize", 1) > 0) ? true : false;

			// Moves the parser on by one tag, to the element's end tag when Style has no children,
			// so callers continue from there.
			xpp.nextTag();
		}

		return style;
	}
}
