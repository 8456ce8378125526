/*
 * Parses one store listing's JSON in the constructor. Billing.readSkuDetails builds one per entry
 * of the cached product and subscription arrays and keys it by the lower-cased sku, which getPrice
 * then looks up.
 */
package com.cybetec.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store item's listing: its sku, title and price. The amount comes in micros, so 1990000 is
 * 1.99 in the currency given.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mCurrency;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        // optString and optLong give an empty string or 0 for a missing key, so a listing without
        // an amount reports 0.0 from getPriceAmount.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mCurrency = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public double getPriceAmount() {
        return mPriceAmountMicros / 1000000.0;
    }

    public String getCurrency() {
        return mCurrency;
    }

}
