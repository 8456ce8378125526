package com.cybetec.cart;

import com.cybetec.model.data.Data;

/**
 * An item kept in a CacheDataItems list: a data record, stored by its base id, whose data is
 * found again when a template is loaded.
 */
public abstract class CacheDataItem {
    public String dataBaseId;
    public String dataId;
    public Data data;

    public void setData(Data data) {
        this.data = data;
        dataId = data.id;
        dataBaseId = data.baseId;
    }

    /** The id the item is looked up by. */
    public abstract String getId();

    /** The item as one line of the stored list. */
    public abstract String toToken();
}
