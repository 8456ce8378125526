package com.cybetec.model.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A record made at run time (by plug-ins and data managers) rather than read from the template.
 * Its values come from getExternalTagData; values put with putTagValue win over them.
 */
public abstract class ExternalData extends Data {

    private final Map<Integer, String> mValues = new HashMap<Integer, String>();

    public ExternalData(String id) {
        this.id = id;
        this.type = DYNAMIC_RECORD;
    }

    protected abstract String getExternalTagData(int tagId);

    /** Adds a collection by its lower-case name; a name it has already is not added again. */
    public void addCollection(String name) {
        String lc = name.toLowerCase();
        if (!collections.contains(lc)) {
            collections.add(lc);
            if (firstCollection == null) {
                firstCollection = lc;
            }
        }
    }

    @Override
    protected String getTagData(int tagId) {
        String v = mValues.get(tagId);
        return (v != null) ? v : getExternalTagData(tagId);
    }

    @Override
    protected Collection<Integer> getTagIds() {
        return mValues.keySet();
    }

    @Override
    public void putTagValue(int tagId, String tagValue) {
        mValues.put(tagId, tagValue);
    }

    @Override
    public ListData getListData(int listId) {
        return null;
    }

    @Override
    public SkuResponse getSku() {
        SkuResponse r = new SkuResponse();
        r.value = getTagData(Tag.SKU_ID);
        return r;
    }
}
