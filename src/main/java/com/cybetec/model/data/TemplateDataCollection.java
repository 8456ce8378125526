/*
 * Keeps a template's items as initial data plus optional numbered parts that may arrive out of
 * order, and finds the previous or next item that shares a parentId. mReadyData is the contiguous
 * view: the initial data first, then parts 0..k that have all arrived. addData, addPartData,
 * clearInitData and clearParts each rebuild it so that order holds. findPrevArticle and
 * findNextArticle walk the initial data and the parts through getPrevPart and getNextPart, and
 * return an empty string when the walk reaches an unloaded part. The Ready variants search
 * mReadyData alone.
 */
package com.cybetec.model.data;

import android.text.TextUtils;

import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class TemplateDataCollection extends DataCollection {
    /**
     * Sentinel part index for the initial data list; getPrevPart and getNextPart return the same
     * value -1 when they step off either end of the parts.
     */
    private static final int INIT_DATA = -1;

    /**
     * Sentinel returned by getPrevPart and getNextPart when the neighbouring part slot is still
     * empty; the find methods turn it into an empty-string result.
     */
    private static final int LOAD_PART = -2;

    /**
     * Total taken from the first addPartData call; -1 means unknown, and getArticlesCount then
     * counts top-level ready items instead.
     */
    private int mArticlesCount = -1;

    /**
     * Null until the first addPartData call; each slot stays null until that part arrives, and
     * clearParts resets the whole array to null.
     */
    private Part[] mParts;

    private List<Data> mInitData;

    /**
     * Initial data followed by the parts joined so far, in part order; parts that arrived past a
     * gap are held in mParts but kept out of this list.
     */
    private List<Data> mReadyData;

    TemplateDataCollection(Template f) {
        super(f);
        mInitData = new ArrayList<Data>();
        mReadyData = new ArrayList<Data>(mInitData);
    }

    TemplateDataCollection(Template f, List<Data> data) {
        super(f);
        // The caller's list itself is kept, so later addData and clearInitData calls change it;
        // only mReadyData is a copy.
        mInitData = data;
        mReadyData = new ArrayList<Data>(mInitData);
    }

    @Override
    List<Data> getReadyData() {
        return mReadyData;
    }

    /**
     * Drops top-level items (null parentId) from the initial data but keeps child items; the
     * survivors are taken out of mReadyData and put back at its front, so any joined parts stay
     * after them.
     */
    void clearInitData() {
        mReadyData.removeAll(mInitData);
        for (Iterator<Data> i = mInitData.iterator(); i.hasNext();) {
            if (i.next().parentId == null) {
                i.remove();
            }
        }
        mReadyData.addAll(0, mInitData);
    }

    void addData(List<Data> data) {
        if (mParts == null) {
            mInitData.addAll(data);
            mReadyData.addAll(data);
        } else {
            // With parts present, appending would put new initial items after the parts, so the
            // old initial items are removed and the extended list is re-inserted at index 0.
            mReadyData.removeAll(mInitData);
            mInitData.addAll(data);
            mReadyData.addAll(0, mInitData);
        }
    }

    void addPartData(List<Data> data, int partIndex, int partsCount, int articlesCount) {
        // Integer.MAX_VALUE marks data that forms the whole collection as a single part; it
        // replaces any existing part array and is joined at once.
        if (partIndex == Integer.MAX_VALUE) {
            mParts = new Part[1];
            mParts[0] = new Part(data);
            mReadyData.addAll(data);
            return;
        }
        if (mParts == null) {
            // A negative partsCount before any array exists leaves the data unstored.
            if (partsCount < 0) {
                return;
            }
            mParts = new Part[partsCount];
        }
        if (mArticlesCount == -1) {
            mArticlesCount = articlesCount;
        }
        // Out-of-range indices and parts already stored are ignored, so a repeated delivery does
        // not add items twice.
        if (partIndex >= 0 && partIndex < mParts.length && mParts[partIndex] == null) {
            // Checked before the slot is filled, because afterwards getNextPartToLoad would skip
            // this index. Only a part that fills the lowest gap joins, pulling in any consecutive
            // parts already held behind it. Example with 3 parts: part 2 arrives and is only
            // stored; part 0 joins alone because slot 1 is empty; part 1 then joins and brings
            // part 2 after it.
            boolean joins = getNextPartToLoad() == partIndex;
            mParts[partIndex] = new Part(data);
            if (joins) {
                mReadyData.addAll(data);
                for (int i = partIndex + 1; i < mParts.length && mParts[i] != null; i++) {
                    mReadyData.addAll(mParts[i].data);
                }
            }
        }
    }

    /**
     * Removes each loaded part's items from the model's map and returns mReadyData to the initial
     * data alone; mArticlesCount is left as it was.
     */
    void clearParts() {
        if (mParts != null) {
            for (int i = 0; i < mParts.length; i++) {
                if (mParts[i] != null) {
                    mParts[i].removeData();
                }
            }
            mParts = null;
        }
        mReadyData.clear();
        mReadyData.addAll(mInitData);
    }

    @Override
    int getArticlesCount() {
        if (mArticlesCount != -1) {
            return mArticlesCount;
        }
        // Without a stored total, counts top-level items (null parentId) in the ready data only,
        // so unjoined parts are not included.
        int result = 0;
        for (Data data : mReadyData) {
            if (data.parentId == null)
                result++;
        }
        return result;
    }

    /**
     * Returns 0 before any part data exists, the lowest empty slot otherwise, or -1 when every
     * part is loaded.
     */
    int getNextPartToLoad() {
        if (mParts == null) {
            return 0;
        }
        for (int i = 0; i < mParts.length; i++) {
            if (mParts[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Like getNextPartToLoad, but returns the highest empty slot.
     */
    int getPrevPartToLoad() {
        if (mParts == null) {
            return 0;
        }
        for (int i = mParts.length - 1; i >= 0; i--) {
            if (mParts[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a walk position to its list: INIT_DATA to the initial data, a loaded part to its items,
     * anything else to null.
     */
    private List<Data> getSourceByPart(int part) {
        if (part == INIT_DATA) {
            return mInitData;
        }
        if (mParts != null && part >= 0 && part < mParts.length && mParts[part] != null) {
            return mParts[part].data;
        }
        return null;
    }

    // Returns INIT_DATA when stepping before the first part, LOAD_PART when the part is not loaded yet;
    // a collection without parts (the template holds it whole) has only its initial data
    private int getPrevPart(int curPart) {
        if (mParts == null) {
            return INIT_DATA;
        }
        // From part 0 the walk goes back to the initial data (-1).
        if (curPart == 0 || mParts.length == 0) {
            return -1;
        }
        // From the initial data the backward walk wraps to the last part. Example with 3 parts:
        // curPart -1 becomes 3, and slot 2 is checked.
        if (curPart == -1) {
            curPart = mParts.length;
        }
        return mParts[--curPart] == null ? LOAD_PART : curPart;
    }

    // Returns INIT_DATA when stepping past the last part, LOAD_PART when the part is not loaded yet;
    // a collection without parts (the template holds it whole) has only its initial data
    private int getNextPart(int curPart) {
        if (mParts == null) {
            return INIT_DATA;
        }
        // After the last part the walk returns to the initial data (-1); from the initial data
        // (-1) the pre-increment lands on part 0.
        if (mParts.length == 0 || curPart == mParts.length - 1) {
            return -1;
        }
        return mParts[++curPart] == null ? LOAD_PART : curPart;
    }

    /**
     * Walks back through the initial data and the parts, in a cycle when cyclic, to the previous
     * item with the same parentId. Returns null if there is none or the id is unknown, and an
     * empty string when a part must be loaded first.
     */
    @Override
    String findPrevArticle(String dataId, boolean cyclic) {
        Data curData = model.getData(dataId);
        if (curData != null) {
            int curPart;
            List<Data> partData;
            // Looks in the initial data first, then in each loaded part; if the item is in
            // neither, i stays -1 and null is returned.
            int i = mInitData.indexOf(curData);
            if (i != -1) {
                curPart = INIT_DATA;
            } else {
                curPart = INIT_DATA;
                if (mParts != null) {
                    for (int j = 0; j < mParts.length; j++) {
                        if (mParts[j] != null) {
                            i = mParts[j].data.indexOf(curData);
                            if (i != -1) {
                                curPart = j;
                                break;
                            }
                        }
                    }
                }
            }
            if (i != -1) {
                partData = getSourceByPart(curPart);
                i--;
                // Each later round reloads the list for the new curPart and scans from its end.
                for (String nextId = null;; partData = getSourceByPart(curPart), i = partData.size() - 1) {
                    for (; i >= 0; i--) {
                        Data nextData = partData.get(i);
                        if (TextUtils.equals(curData.parentId, nextData.parentId)) {
                            nextId = nextData.id;
                            break;
                        }
                    }
                    if (nextId != null) {
                        // Wrapping all the way round can reach the starting item itself, which
                        // counts as no other article.
                        return TextUtils.equals(dataId, nextId) ? null : nextId;
                    }
                    // before the initial data the walk wraps to the end, only when cyclic
                    if (curPart == INIT_DATA && !cyclic) {
                        return null;
                    }
                    // From part 0 this yields INIT_DATA; with no parts the initial data is scanned
                    // again from its end.
                    int prevPart = getPrevPart(curPart);
                    if (prevPart == LOAD_PART) {
                        LogSystem.d("Need to load prev part");
                        return "";
                    }
                    curPart = prevPart;
                }
            }
        }
        return null;
    }

    @Override
    String findPrevReadyArticle(String dataId, boolean cyclic) {
        Data curData = model.getData(dataId);
        if (curData == null)
            return null;

        String result = null;
        // Searches backwards from the item and, when cyclic, again from the end down to the item's
        // own position, so the item itself can come back as its own previous.
        int pos = mReadyData.indexOf(curData);
        if (pos != -1) {
            int i = pos - 1, length = mReadyData.size();
            for (; i >= 0; i--) {
                Data d = mReadyData.get(i);
                if (TextUtils.equals(curData.parentId, d.parentId)) {
                    result = d.id;
                    break;
                }
            }
            if (result == null && cyclic) {
                i = length - 1;
                for (; i >= pos; i--) {
                    Data d = mReadyData.get(i);
                    if (TextUtils.equals(curData.parentId, d.parentId)) {
                        result = d.id;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    String findNextArticle(String dataId, boolean cyclic) {
        Data curData = model.getData(dataId);
        if (curData != null) {
            int curPart;
            List<Data> partData;
            int i = mInitData.indexOf(curData);
            if (i != -1) {
                curPart = INIT_DATA;
            } else {
                curPart = INIT_DATA;
                if (mParts != null) {
                    for (int j = 0; j < mParts.length; j++) {
                        if (mParts[j] != null) {
                            i = mParts[j].data.indexOf(curData);
                            if (i != -1) {
                                curPart = j;
                                break;
                            }
                        }
                    }
                }
            }
            if (i != -1) {
                partData = getSourceByPart(curPart);
                i++;
                // Later rounds reload the list for the new curPart and scan it from index 0.
                for (String nextId = null;; partData = getSourceByPart(curPart), i = 0) {
                    for (; i < partData.size(); i++) {
                        Data nextData = partData.get(i);
                        if (TextUtils.equals(curData.parentId, nextData.parentId)) {
                            nextId = nextData.id;
                            break;
                        }
                    }
                    if (nextId != null) {
                        return TextUtils.equals(dataId, nextId) ? null : nextId;
                    }
                    int nextPart = getNextPart(curPart);
                    // An empty slot yields an empty string even when not cyclic, because this
                    // check comes before the cyclic one.
                    if (nextPart == LOAD_PART) {
                        LogSystem.d("Need to load next part");
                        return "";
                    }
                    // past the last part the walk wraps to the initial data, only when cyclic
                    if (nextPart == INIT_DATA && !cyclic) {
                        return null;
                    }
                    curPart = nextPart;
                }
            }
        }
        return null;
    }

    @Override
    String findNextReadyArticle(String dataId, boolean cyclic) {
        Data curData = model.getData(dataId);
        if (curData == null)
            return null;

        String result = null;
        // Searches forwards from the item and, when cyclic, from index 0 through the item's own
        // position, so the only match may be the item itself.
        int pos = mReadyData.indexOf(curData);
        if (pos != -1) {
            int i = pos + 1, length = mReadyData.size();
            for (; i < length; i++) {
                Data d = mReadyData.get(i);
                if (TextUtils.equals(curData.parentId, d.parentId)) {
                    result = d.id;
                    break;
                }
            }
            if (result == null && cyclic) {
                for (i = 0; i <= pos; i++) {
                    Data d = mReadyData.get(i);
                    if (TextUtils.equals(curData.parentId, d.parentId)) {
                        result = d.id;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Holds one part's items; it is non-static so removeData can reach the enclosing collection's
     * model.
     */
    private class Part {

        List<Data> data;

        Part(List<Data> data) {
            this.data = data;
        }

        /**
         * Called by clearParts so the model's map no longer holds the dropped items.
         */
        void removeData() {
            if (data != null) {
                for (Data d : data) {
                    model.removeDataFromMap(d);
                }
            }
        }

    }

}
