package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;

/**
 * A currency of the template: its code, its symbol and its rate, the worth of one unit in the
 * template's base currency.
 */
public class Currency {
    static final String TAG_CURRENCY = "Currency";

    public final String code;
    public final String symbol;
    public final float rate;

    Currency(String code, String symbol, float rate) {
        this.code = code;
        this.symbol = symbol;
        this.rate = rate > 0 ? rate : 1f;
    }

    Currency(XmlPullParser parser) {
        this(ParseUtils.parseString(parser, "Code", "USD").toUpperCase(Locale.US),
                ParseUtils.parseString(parser, "Symbol", null),
                ParseUtils.parseFloat(parser.getAttributeValue(null, "Rate"), 1f));
    }

    /** The amount with its symbol, or its code when it has none, e.g. "$12.50" or "12.50 EUR". */
    public String format(float value) {
        String amount = String.format(Locale.US, "%.2f", value);
        return symbol != null ? symbol + amount : amount + " " + code;
    }
}
