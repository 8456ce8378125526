/*
 * Tests of ParseUtils, whose number and attribute readers return the caller's default instead of
 * throwing on missing or bad text. The tests also cover its colour parser, which returns
 * Integer.MAX_VALUE for text it rejects, checkAnimation, and HtmlFixedParser.fromHtml, which turns
 * links into LinkSpan spans.
 */
package com.cybetec.util.parser;

import static org.junit.Assert.*;

import android.app.Application;
import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParseUtilsTest {

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag leaves the parser on the first start tag, so the attribute reads below see that
        // element.
        parser.nextTag();
        return parser;
    }

    @Test
    public void numbersFallBackToTheDefaultOnMissingOrBadText() {
        // Surrounding spaces are trimmed, and 12.7 is cut down to 12, not rounded.
        assertEquals(12, ParseUtils.parseInteger(" 12 ", -1));
        assertEquals(12, ParseUtils.parseInteger("12.7", -1));
        assertEquals(-1, ParseUtils.parseInteger("abc", -1));
        assertEquals(-1, ParseUtils.parseInteger("", -1));
        assertEquals(-1, ParseUtils.parseInteger((String) null, -1));
        assertEquals(7L, ParseUtils.parseLong("x", 7));
        assertEquals(1f, ParseUtils.parseFloat("NaN", 1f), 0f);
        // parseDimension rounds 12.5 up to 13.
        assertEquals(13, ParseUtils.parseDimension("12.5"));
    }

    @Test
    public void attributesGiveTheirValuesOrDefaults() throws Exception {
        XmlPullParser p = parser("<T ID='5' Bad='x' Pages='1;2;x;4' Ticker='1;20;3' Name='n' Color='#FF0000' Alpha='128'/>");
        assertEquals(5, ParseUtils.parseInteger(p, "ID", 0));
        assertEquals(9, ParseUtils.parseInteger(p, "Bad", 9));
        assertEquals(9, ParseUtils.parseInteger(p, "Missing", 9));
        assertEquals("n", ParseUtils.parseString(p, "Name", null));
        assertEquals("d", ParseUtils.parseString(p, "Missing", "d"));
        // In the list form the bad entry x is replaced by the default 0 and keeps its place.
        assertEquals(Arrays.asList(1, 2, 0, 4), ParseUtils.parseIntegerArray(p, "Pages", ";", 0));
        assertTrue(ParseUtils.parseIntegerArray(p, "Missing", ";", 0).isEmpty());
        // The array form without a default returns the values when every entry parses and null as
        // soon as one does not, as with x in Pages.
        assertArrayEquals(new int[] {1, 20, 3}, ParseUtils.parseIntegerArray(p, "Ticker", ";"));
        assertNull(ParseUtils.parseIntegerArray(p, "Pages", ";"));
        assertNull(ParseUtils.parseStringArray(p, "Missing", ";"));
        // The Alpha attribute replaces the top byte: 128 is 0x80, so #FF0000 becomes 0x80FF0000.
        assertEquals(0x80FF0000, ParseUtils.parseColor(p, "Color", -1, "Alpha", 255));
        assertEquals(-16777216, ParseUtils.parseColor(p, "Missing", -16777216));
    }

    @Test
    public void coloursReadHexAndDecimalAndRejectOtherText() {
        // Six hex digits get a full alpha of FF, while eight digits keep their own alpha.
        assertEquals(0xFF00FF00, ParseUtils.parseColor("#00FF00"));
        assertEquals(0x8000FF00, ParseUtils.parseColor("#8000FF00"));
        // The decimal 16777215 is 0xFFFFFF and also gets full alpha, while -16777216 is already
        // 0xFF000000 and stays as it is.
        assertEquals(0xFFFFFFFF, ParseUtils.parseColor("16777215"));
        assertEquals(-16777216, ParseUtils.parseColor("-16777216"));
        assertEquals(Integer.MAX_VALUE, ParseUtils.parseColor("red"));
        // Five hex digits are rejected, just like a colour name.
        assertEquals(Integer.MAX_VALUE, ParseUtils.parseColor("#12345"));
    }

    @Test
    public void unknownAnimationsBecomeTheScroll() {
        // 13 is accepted as given, while 4 and -2 both become 0.
        assertEquals(13, ParseUtils.checkAnimation(13));
        assertEquals(0, ParseUtils.checkAnimation(4));
        assertEquals(0, ParseUtils.checkAnimation(-2));
    }

    @Test
    public void htmlKeepsLineBreaksTurnsLinksIntoLinkSpansAndDropsTrailingBlankLines() {
        CharSequence text = HtmlFixedParser.fromHtml("<p>Call <a href=\"tel:123\">us</a>\nnow</p>");
        // The newline inside the paragraph is kept, and the paragraph adds no trailing blank
        // lines.
        assertEquals("Call us\nnow", text.toString());
        LinkSpan[] spans = ((Spanned) text).getSpans(0, text.length(), LinkSpan.class);
        assertEquals(1, spans.length);
        assertEquals("tel:123", spans[0].getLink());
        assertEquals("us", spans[0].getText());
        // The link span starts at 5, the length of the text Call before it.
        assertEquals(5, ((Spanned) text).getSpanStart(spans[0]));
    }
}
