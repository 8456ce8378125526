/*
 * Describes one tag definition read from a 'Tag' XML element: its id, name and content type.
 * createFromXml reads the three attributes only when the parser is on such a start tag. Otherwise
 * it returns a Tag left at id 0, a null name and type 0, without moving the parser. The ID
 * constants name tag ids and the TYPE constants name the type values.
 */
package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Tag {

	private static final String TAG_TAG = "Tag";

	public static final int SHORT_TEXT_ID = 1;
	public static final int LONG_TEXT_ID = 2;
	public static final int MAIN_TITLE_ID = 3;
	public static final int SECONDARY_TITLE_ID = 4;
	public static final int PICTURE_ID = 5;
	public static final int VIDEO_ID = 6;
	public static final int AUDIO_ID = 7;
	public static final int TIME_ID = 8;
	public static final int SOURCE_ID = 9;
	public static final int AUTHOR_ID = 10;
	public static final int HTML_ID = 11;
	public static final int HTML_TEXT_ID = 12;
	public static final int CREDIT_ID = 13;
	public static final int PICTURE_TITLE_ID = 14;
	public static final int ARTICLE_URL = 15;
	public static final int COMMAND_ID = 16;
	public static final int PRICE_ID = 17;
	public static final int SKU_ID = 18;
	public static final int REMOTE_ID = 19;
	public static final int RETAIL_PRICE_ID = 20;
	public static final int SALE_PRICE_ID = 21;

	public static final int CONTENT_TYPE_ID = 26;
	public static final int COMMENTS_ID = 27;
	public static final int VAST_ID = 28;

	public static final int LOCATION_ID = 30;
	public static final int IN_STOCK = 31;
	public static final int GEO_LOCK_ID = 32;
	public static final int CURRENCY_ID = 33;

	public static final int PICTURE_FOCUSED_ID = 97;


	public int id;
	public String name;
	public int type;

	private Tag() {
	}

	public static Tag createFromXml(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Tag article = new Tag();

		if (parser.getEventType() == XmlPullParser.START_TAG
				&& TAG_TAG.equals(parser.getName())) {
			article.id = ParseUtils.parseInteger(parser, ATT_ID, 0);
			// A missing name becomes EMPTY_STRING rather than null.
			article.name = ParseUtils.parseString(parser, ATT_NAME, EMPTY_STRING);
			article.type = ParseUtils.parseInteger(parser, ATT_TYPE, 0);
			// List and external types are stored as plain text, so a Tag returned from here never
			// has type 6 or 7.
			if ((article.type == TYPE_LIST) || (article.type == TYPE_EXTERNAL)) {
				article.type = TYPE_TEXT;
			}
			// Moves past this element's start tag to the next start or end tag, so the caller does
			// not read it again.
			parser.nextTag();
		}

		return article;
	}

	static final String EMPTY_STRING = "";

	private static final String ATT_ID = "TagID";
	private static final String ATT_NAME = "Name";
	private static final String ATT_TYPE = "Type";

	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PICTURE = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_HTML = 4;
	public static final int TYPE_HTML_TEXT = 5;
	public static final int TYPE_LIST = 6;
	public static final int TYPE_EXTERNAL = 7;
	public static final int TYPE_PDF = 8;
	public static final int TYPE_EPUB = 9;

}
