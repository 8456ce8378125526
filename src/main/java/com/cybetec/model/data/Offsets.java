package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

/**
 * Margins or paddings of the four sides.
 */
public class Offsets {
    public int left;
    public int top;
    public int right;
    public int bottom;

    /**
     * From "left;top;right;bottom"; a single value sets all four sides. Missing or bad values are
     * 0, and a null text gives all 0.
     */
    public static Offsets create(String value) {
        Offsets o = new Offsets();
        if (value != null) {
            String[] v = value.split(";");
            if (v.length == 1) {
                o.left = o.top = o.right = o.bottom = ParseUtils.parseDimension(v[0]);
            } else {
                o.left = ParseUtils.parseDimension(v[0]);
                o.top = v.length > 1 ? ParseUtils.parseDimension(v[1]) : 0;
                o.right = v.length > 2 ? ParseUtils.parseDimension(v[2]) : 0;
                o.bottom = v.length > 3 ? ParseUtils.parseDimension(v[3]) : 0;
            }
        }
        return o;
    }

    public int horizontal() {
        return left + right;
    }

    public int vertical() {
        return top + bottom;
    }
}
