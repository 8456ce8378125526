/*
 * Keeps a favourite article as its base id: toToken saves dataBaseId, the token constructor
 * restores only that id, and getId returns dataId.
 */
package com.cybetec.model.data;

import com.cybetec.cart.CacheDataItem;

/**
 * A favourite article, saved as its base id.
 */
public class FavoriteItem extends CacheDataItem {

    FavoriteItem(String token) {
        dataBaseId = token;
    }

    public FavoriteItem(Data data) {
        setData(data);
    }

    @Override
    public String toToken() {
        return dataBaseId;
    }

    @Override
    public String getId() {
        return dataId;
    }
}
