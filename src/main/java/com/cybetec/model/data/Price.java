package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

/**
 * An amount in a currency.
 */
public class Price {
    private final Currency mCurrency;
    private final float mValue;

    /** A null currency counts as the base currency; a bad amount as 0. */
    public Price(Currency currency, String value) {
        mCurrency = currency;
        mValue = ParseUtils.parseFloat(value, 0);
    }

    public float getValue() {
        return mValue;
    }

    /** The amount in the base currency. */
    public float getRatedValue() {
        return mCurrency != null ? mValue * mCurrency.rate : mValue;
    }

    /** The amount in the given currency; a null one counts as the base currency. */
    public float convertTo(Currency currency) {
        return currency != null ? getRatedValue() / currency.rate : getRatedValue();
    }
}
