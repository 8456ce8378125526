package com.cybetec.cart;

import com.cybetec.model.data.Data;
import com.cybetec.util.parser.ParseUtils;

/**
 * A product in the cart: its data record, sku (the id it is found by), the summary of the chosen
 * options, the quantity and the unit price. Stored as "sku~quantity~dataBaseId~code".
 */
public class ProductDataItem extends CacheDataItem {
    public String sku;
    public String code;
    public int quantity;
    public float price;

    ProductDataItem(Data data, String code, String sku, int quantity) {
        setData(data);
        this.code = code;
        this.sku = sku;
        this.quantity = quantity;
    }

    /** Parses toToken() output; the code may be missing. */
    ProductDataItem(String token) {
        String[] tokens = token.split("~", 4);
        sku = tokens[0];
        quantity = tokens.length > 1 ? ParseUtils.parseInteger(tokens[1], 1) : 1;
        dataBaseId = tokens.length > 2 ? tokens[2] : null;
        code = tokens.length > 3 ? tokens[3] : null;
    }

    @Override
    public void setData(Data data) {
        super.setData(data);
        updatePrice();
    }

    /** The unit price from the data's template. */
    void updatePrice() {
        if (data != null && data.model != null) {
            price = data.model.findPrice(data.id);
        }
    }

    @Override
    public String getId() {
        return sku;
    }

    @Override
    public String toToken() {
        return sku + "~" + quantity + "~" + dataBaseId + (code != null ? "~" + code : "");
    }
}
