package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * An ad unit of the template, read from an "Ad" element: its id and the ad network's unit id.
 */
public class AdStyle {
    static final String TAG_AD = "Ad";

    public int id;
    public String adId;

    AdStyle(XmlPullParser parser) {
        id = ParseUtils.parseInteger(parser, "AdID", 0);
        adId = ParseUtils.parseString(parser, "AdUnitAndroid", null);
        if (adId == null) {
            adId = ParseUtils.parseString(parser, "AdUnit", null);
        }
    }
}
