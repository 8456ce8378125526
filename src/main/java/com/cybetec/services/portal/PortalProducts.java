package com.cybetec.services.portal;

import com.cybetec.util.parser.ParseUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The portal's products by product id (without case), each with its store id and type, as the
 * "Products" array of the portal status gives them: {"ProductId", "GoogleId", "Type"}.
 */
public class PortalProducts {

    private final Map<String, PortalProduct> mProducts = new HashMap<>();

    /**
     * Replaces every product; null leaves none. Entries without both ids are skipped.
     */
    public void setProducts(JSONArray products) {
        mProducts.clear();
        if (products == null) {
            return;
        }
        for (int i = 0; i < products.length(); i++) {
            JSONObject item = products.optJSONObject(i);
            String id = item != null ? ParseUtils.optString(item, "ProductId") : null;
            String googleId = item != null ? ParseUtils.optString(item, "GoogleId") : null;
            if (id != null && googleId != null) {
                mProducts.put(id.toLowerCase(), new PortalProduct(googleId, item.optInt("Type")));
            }
        }
    }

    public PortalProduct getProduct(String productId) {
        return productId != null ? mProducts.get(productId.toLowerCase()) : null;
    }

    /**
     * The store id of a product, or null for an unknown product.
     */
    public String getSku(String productId) {
        PortalProduct product = getProduct(productId);
        return product != null ? product.googleId : null;
    }
}
