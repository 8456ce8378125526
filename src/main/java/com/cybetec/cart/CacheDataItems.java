package com.cybetec.cart;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A list of items saved as one preferences string, one token a line. Items restored from the
 * string are "ready" (listed by getItems) only once their data is found in a template.
 */
public abstract class CacheDataItems<T extends CacheDataItem> {

    private static final String SEPARATOR = "\n";

    /** Every stored item, ready or not. */
    protected final List<T> mItems = new ArrayList<>();
    /** The items whose data is known. */
    protected final List<T> mReadyItems = new ArrayList<>();

    public CacheDataItems() {
        String data = restoreFromPrefs();
        if (data != null) {
            for (String token : data.split(SEPARATOR)) {
                if (token.length() > 0) {
                    mItems.add(newItem(token));
                }
            }
        }
    }

    protected abstract T newItem(String token);

    protected abstract void saveInPrefs(String data);

    protected abstract String restoreFromPrefs();

    public List<T> getItems() {
        return mReadyItems;
    }

    public T getItem(String id) {
        if (id == null) {
            return null;
        }
        for (T item : mReadyItems) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return mReadyItems.isEmpty();
    }

    public int getSize() {
        return mReadyItems.size();
    }

    /** Adds the item unless a ready one with its id is there already. */
    public boolean addItem(T item) {
        String id = item.getId();
        if (getItem(id) != null) {
            return false;
        }
        // A stored copy whose data is not found yet gives way to the new item.
        if (id != null) {
            for (T stored : new ArrayList<>(mItems)) {
                if (id.equals(stored.getId())) {
                    mItems.remove(stored);
                }
            }
        }
        mItems.add(item);
        if (item.data != null) {
            mReadyItems.add(item);
        }
        save();
        return true;
    }

    public void removeItem(T item) {
        mItems.remove(item);
        mReadyItems.remove(item);
        save();
    }

    /** Returns false when no item has the id. */
    public boolean removeItem(String id) {
        T item = getItem(id);
        if (item == null) {
            return false;
        }
        removeItem(item);
        return true;
    }

    /**
     * Finds the data of the stored items in the template, making them ready, and drops the items
     * whose data the template removed (removedIds holds data or base ids).
     */
    public void checkDatas(Template template, Set<String> removedIds) {
        boolean changed = false;
        for (T item : new ArrayList<>(mItems)) {
            if (removedIds != null && (removedIds.contains(item.dataBaseId)
                    || (item.dataId != null && removedIds.contains(item.dataId)))) {
                mItems.remove(item);
                mReadyItems.remove(item);
                changed = true;
            } else if (item.data == null) {
                Data data = template.getDataByBaseId(item.dataBaseId);
                if (data != null) {
                    item.setData(data);
                    mReadyItems.add(item);
                }
            }
        }
        if (changed) {
            save();
        }
    }

    /** Stores every item, ready or not, in the order they were added. */
    public void save() {
        StringBuilder data = new StringBuilder();
        for (T item : mItems) {
            if (data.length() > 0) {
                data.append(SEPARATOR);
            }
            data.append(item.toToken());
        }
        saveInPrefs(data.toString());
    }
}
