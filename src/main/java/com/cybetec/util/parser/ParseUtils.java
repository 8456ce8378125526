package com.cybetec.util.parser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsing of numbers, colours, strings and lists from template attributes and JSON, each with a
 * default for a missing or bad value.
 */
public class ParseUtils {

    /** Colour returned by parseColor(String) for a value that is not a colour. */
    public static final int NO_COLOR = Integer.MAX_VALUE;

    /** Animation ids the page animations know; any other id falls back to 0 (scroll). */
    private static final int[] ANIMATIONS = {0, 1, 2, 3, 5, 7, 13};

    /**
     * Integer from a string: "12", " 12 ", or a decimal such as "12.7" (cut to 12). Null, empty or
     * bad text gives the default.
     */
    public static int parseInteger(String value, int def) {
        if (value == null) {
            return def;
        }
        value = value.trim();
        if (value.length() == 0) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            try {
                double d = Double.parseDouble(value);
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return def;
                }
                return (int) d;
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    public static int parseInteger(XmlPullParser parser, String name, int def) {
        return parseInteger(parser.getAttributeValue(null, name), def);
    }

    public static long parseLong(String value, long def) {
        if (value == null) {
            return def;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float parseFloat(String value, float def) {
        if (value == null) {
            return def;
        }
        try {
            float f = Float.parseFloat(value.trim());
            return Float.isNaN(f) ? def : f;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Size in template units, rounded to the nearest whole unit; 0 when missing or bad.
     */
    public static int parseDimension(String value) {
        return Math.round(parseFloat(value, 0));
    }

    public static int parseDimension(XmlPullParser parser, String name) {
        return parseDimension(parser.getAttributeValue(null, name));
    }

    /**
     * Attribute value, or the default when the attribute is missing.
     */
    public static String parseString(XmlPullParser parser, String name, String def) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : def;
    }

    /**
     * The attribute split by the separator, or null when the attribute is missing.
     */
    public static String[] parseStringArray(XmlPullParser parser, String name, String separator) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            return null;
        }
        return value.split(java.util.regex.Pattern.quote(separator));
    }

    /**
     * Integers of the attribute split by the separator, e.g. "1;2;3"; null when the attribute is
     * missing or holds a bad number.
     */
    public static int[] parseIntegerArray(XmlPullParser parser, String name, String separator) {
        String[] items = parseStringArray(parser, name, separator);
        if (items == null) {
            return null;
        }
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                result[i] = Integer.parseInt(items[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return result;
    }

    /**
     * Integers of the attribute split by the separator, a bad item giving the default; an empty list
     * when the attribute is missing or empty.
     */
    public static List<Integer> parseIntegerArray(XmlPullParser parser, String name, String separator, int def) {
        List<Integer> result = new ArrayList<Integer>();
        String[] items = parseStringArray(parser, name, separator);
        if (items != null) {
            for (String item : items) {
                if (item.trim().length() > 0) {
                    result.add(parseInteger(item, def));
                }
            }
        }
        return result;
    }

    /**
     * Colour from "#RRGGBB", "#AARRGGBB" or a decimal number; NO_COLOR when it is none of these.
     * A value without alpha is opaque.
     */
    public static int parseColor(CharSequence text) {
        if (text == null) {
            return NO_COLOR;
        }
        String value = text.toString().trim();
        try {
            if (value.startsWith("#")) {
                String hex = value.substring(1);
                long color = Long.parseLong(hex, 16);
                if (hex.length() == 6) {
                    return (int) (color | 0xFF000000L);
                } else if (hex.length() == 8) {
                    return (int) color;
                }
                return NO_COLOR;
            }
            long color = Long.parseLong(value);
            if (color < 0) {
                // a signed ARGB value as Java writes it
                return color >= Integer.MIN_VALUE ? (int) color : NO_COLOR;
            }
            if (color <= 0xFFFFFFL) {
                return (int) (color | 0xFF000000L);
            }
            return color <= 0xFFFFFFFFL ? (int) color : NO_COLOR;
        } catch (NumberFormatException e) {
            return NO_COLOR;
        }
    }

    /**
     * Colour attribute, or the default when missing or bad.
     */
    public static int parseColor(XmlPullParser parser, String name, int def) {
        int color = parseColor(parser.getAttributeValue(null, name));
        return color == NO_COLOR ? def : color;
    }

    /**
     * Colour attribute with its alpha (0-255) replaced by the given one.
     */
    public static int parseColor(XmlPullParser parser, String name, int def, int alpha) {
        int color = parseColor(parser, name, def);
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * Colour attribute with its alpha read from another attribute, e.g. Color and FontAlpha.
     */
    public static int parseColor(XmlPullParser parser, String name, int def, String alphaName, int alphaDef) {
        int alpha = parseInteger(parser, alphaName, alphaDef);
        return parseColor(parser, name, def, Math.max(0, Math.min(255, alpha)));
    }

    /**
     * String value of a JSON key, or null when the key is missing or holds null.
     */
    public static String optString(JSONObject json, String name) {
        if (json == null || json.isNull(name)) {
            return null;
        }
        return json.optString(name, null);
    }

    /**
     * String at an index of a JSON array, or null when it is missing or null.
     */
    public static String optString(JSONArray json, int index) {
        if (json == null || json.isNull(index)) {
            return null;
        }
        return json.optString(index, null);
    }

    /**
     * An animation id the page animations draw, or 0 (scroll) for an unknown one.
     */
    public static int checkAnimation(int animation) {
        for (int known : ANIMATIONS) {
            if (known == animation) {
                return animation;
            }
        }
        return 0;
    }
}
