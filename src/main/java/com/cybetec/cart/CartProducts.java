/*
 * Keeps the cart's products in preferences as ProductDataItem tokens, one a line; totals run over
 * ready items only, so products whose data no template has supplied yet count for nothing.
 */
package com.cybetec.cart;

import com.cybetec.model.data.Data;
import com.cybetec.module.application.Preferences;

/**
 * The products of the cart, saved in preferences.
 */
public class CartProducts extends CacheDataItems<ProductDataItem> {

    @Override
    protected ProductDataItem newItem(String token) {
        return new ProductDataItem(token);
    }

    @Override
    protected void saveInPrefs(String data) {
        Preferences.getInstance().setProducts(data);
    }

    @Override
    protected String restoreFromPrefs() {
        return Preferences.getInstance().getProducts();
    }

    public void addProduct(Data data, String code, String sku, int quantity) {
        // A sku already among the ready items is not added again, and its quantity is left
        // unchanged.
        addItem(new ProductDataItem(data, code, sku, quantity));
    }

    public void clearAll() {
        // Both lists are cleared before saving, so the stored string becomes empty.
        mItems.clear();
        mReadyItems.clear();
        save();
    }

    public Integer getProductsTotalQuantity() {
        int total = 0;
        for (ProductDataItem item : mReadyItems) {
            total += item.quantity;
        }
        return total;
    }

    /** Sum of unit price times quantity. */
    public float getSubTotalNoDiscount() {
        float total = 0;
        for (ProductDataItem item : mReadyItems) {
            // Price 2.5 with quantity 4 adds 10.
            total += item.price * item.quantity;
        }
        return total;
    }

    public void updatePrices() {
        for (ProductDataItem item : mReadyItems) {
            item.updatePrice();
        }
    }
}
