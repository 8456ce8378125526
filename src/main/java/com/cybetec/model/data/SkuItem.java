package com.cybetec.model.data;

/**
 * One line of a record's SKU table: the SKU and the values of its argument tags.
 */
public class SkuItem {
    private final String mSku;
    public String[] values;

    SkuItem(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
