/*
 * Tracks which content is locked behind purchases. updateSecuredData declares, per tag name with
 * spaces removed, which collections are protected. setRights stores a JSON rights array whose
 * entries carry ValidTo and Permissions, unlocks the matching tag and collection pairs until
 * ValidTo, and collects the Edition names of unexpired rights. isDataSecured checks unlock times
 * against the current clock, so an unlock lapses on its own without any recomputation. Each
 * recomputation of tag rights also asks the Cart singleton to update prices.
 */
package com.cybetec.services.portal;

import android.text.TextUtils;

import com.cybetec.cart.Cart;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Tag;
import com.cybetec.model.data.Template;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalRights {

    /**
     * Parses "collection/tagId": "news/5" gives collection "news" and the name of template tag 5.
     * The input must have text after a slash, or chunks[1] does not exist and the split throws;
     * "/5" leaves collection null, which later means all collections.
     */
    public static class SecuredItem {

        public String collection;
        public String tagName;

        public SecuredItem(String collection, Template template) {
            String[] chunks = collection.split("/");
            if (!TextUtils.isEmpty(chunks[0])) {
                this.collection = chunks[0];
            }
            if (!TextUtils.isEmpty(chunks[1])) {
                Tag t = template.findTagById(ParseUtils.parseInteger(chunks[1], 0));
                if (t != null) {
                    tagName = t.name;
                }
            }
        }
    }

    /**
     * Per-tag state: lowercased protected collection names, an unlock expiry in milliseconds per
     * collection, and a flag saying every collection is protected.
     */
    private static class SecuredTagItem {

        Set<String> protectedCollections;
        HashMap<String, Long> unprotectedData;
        boolean areAllCollectionsProtected;

        SecuredTagItem() {
            protectedCollections = new HashSet<>();
            unprotectedData = new HashMap<>();
        }

        /**
         * Returns true only when the state changed, which is what triggers a rights recomputation.
         * A null collection switches to all-protected and empties the set; after that, every call
         * returns false.
         */
        boolean updateSecuredCollection(String col) {
            if (areAllCollectionsProtected) {
                return false;
            }
            if (col == null) {
                protectedCollections.clear();
                areAllCollectionsProtected = true;
                return true;
            }
            if (!protectedCollections.contains(col.toLowerCase())) {
                protectedCollections.add(col.toLowerCase());
                return true;
            }
            return false;
        }

        /**
         * Drops every unlock so that rights can be reapplied from scratch.
         */
        void protectAll() {
            unprotectedData.clear();
        }

        /**
         * An empty collection unlocks every listed protected collection; under the all-protected
         * flag the set is empty, so such a permission unlocks nothing.
         */
        void unprotect(String col, long time) {
            if (TextUtils.isEmpty(col)) {
                for (String item : protectedCollections) {
                    unprotectedData.put(item.toLowerCase(), time);
                }
            } else {
                unprotectedData.put(col.toLowerCase(), time);
            }
        }

        /**
         * Stored keys are lowercase and names are matched exactly, so only lowercase names match.
         * Example: an unlock expiring at now+1000 counts as open; once the clock reaches it, the
         * data is secured again.
         */
        boolean isSecured(Data data) {
            long now = System.currentTimeMillis();
            for (String colName : data.collections) {
                if (areAllCollectionsProtected || protectedCollections.contains(colName)) {
                    if (!unprotectedData.containsKey(colName) || unprotectedData.get(colName) <= now) {
                        return true;
                    }
                }
            }
            return false;
        }

        boolean isSecured(String collection) {
            long now = System.currentTimeMillis();
            // With no collection, this is true if any listed collection lacks a live unlock; under
            // the all-protected flag the set is empty, so the result is false.
            if (collection == null) {
                for (String item : protectedCollections) {
                    if (!unprotectedData.containsKey(item) || unprotectedData.get(item) <= now) {
                        return true;
                    }
                }
            } else {
                if (areAllCollectionsProtected || protectedCollections.contains(collection)) {
                    if (!unprotectedData.containsKey(collection) || unprotectedData.get(collection) <= now) {
                        return true;
                    }
                }
            }
            return false;
        }

    }


    /**
     * Last rights array applied; setRights compares new arrays against it.
     */
    private JSONArray mRights;
    /**
     * Keyed by tag name with spaces removed, matching the keys used in applyRightsForTags.
     */
    private HashMap<String, SecuredTagItem> mSecuredData = new HashMap<>();
    private List<String> mOpenedEditions = new ArrayList<>();

    public void clear(){
        mSecuredData.clear();
        mOpenedEditions.clear();
    }

    public List<String> getOpenedEditions(){
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(mOpenedEditions);
    }

    public boolean isEditionOpened(String edition){
        return mOpenedEditions.contains(edition);
    }

    public boolean hasSecuredData() {
        return mSecuredData.size() > 0;
    }

    public boolean isDataSecured(int sortKey, Data data) {
        if (data != null && hasSecuredData()) {
            // sortKey picks the tag from the data's own model; an unknown tag means not secured.
            Tag tag = data.model.findTagById(sortKey);
            if (tag == null) {
                return false;
            }
            String tagName = removeSpaces(tag.name);
            SecuredTagItem item = mSecuredData.get(tagName);
            if (item != null && item.isSecured(data)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDataSecured(SecuredItem si) {
        if (si != null && hasSecuredData()) {
            // With a tag name, only that tag decides; without one, any tag that secures the
            // collection is enough.
            if (si.tagName != null) {
                String tagName = removeSpaces(si.tagName);
                SecuredTagItem item = mSecuredData.get(tagName);
                return item != null && item.isSecured(si.collection);
            }
            for (SecuredTagItem item : mSecuredData.values()) {
                if (item.isSecured(si.collection)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String removeSpaces(String tagName) {
        if (tagName != null) {
            // Only ASCII spaces are removed: "Top News" becomes "TopNews".
            return tagName.replaceAll(" ", "");
        }
        return null;
    }

    public void updateSecuredData(SecuredItem[] items) {
        boolean isUpdated = false;
        for (SecuredItem item : items) {
            // Items without a resolved tag name are skipped.
            if (item.tagName != null) {
                String tagName = removeSpaces(item.tagName);
                SecuredTagItem si = mSecuredData.get(tagName);
                if (si == null) {
                    si = new SecuredTagItem();
                    mSecuredData.put(tagName, si);
                }
                // The update call comes first so that it runs for every item, even after isUpdated
                // is already true.
                isUpdated = si.updateSecuredCollection(item.collection) || isUpdated;
            }
        }
        if (isUpdated) {
            applyRightsForTags();
        }
    }

    /**
     * Update rights array
     *
     * @param rights products rights
     * @return false if the rights are unchanged
     */
    public boolean setRights(JSONArray rights) {
        // When Utils.equalJsons reports the arrays equal, nothing is recomputed and false is
        // returned.
        if (!Utils.equalJsons(mRights, rights)) {
            mRights = rights;
            applyRightsForTags();
            // True whenever any secured tags exist; otherwise the result comes from
            // applyRightsForEditions.
            return applyRightsForEditions() || hasSecuredData();
        }
        return false;
    }

    private boolean applyRightsForEditions() {
        // Captured before clearing so the rebuilt list can be compared with it.
        String oldEditions = mOpenedEditions.toString();
        mOpenedEditions.clear();
        if (mRights != null) {
            try {
                for (int i = 0; i < mRights.length(); i++) {
                    JSONObject right = mRights.getJSONObject(i);
                    // A missing ValidTo or Permissions throws; the catch sits outside the loop, so
                    // parsing stops at the first bad entry and keeps the editions added so far.
                    long time = right.getLong("ValidTo");
                    JSONArray permissions = right.getJSONArray("Permissions");
                    for (int index = 0; index < permissions.length(); index++) {
                        JSONObject permission = permissions.getJSONObject(index);
                        String edition = null;
                        if(permission.has("Edition")) edition = permission.getString("Edition");
                        // An edition opens only while ValidTo, in epoch milliseconds, is still in
                        // the future.
                        if (edition != null && time > System.currentTimeMillis()) {
                            mOpenedEditions.add(edition);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Compares the string forms, such as "[a, b]", so order matters; the result is true when
        // the list is the same as before.
        return oldEditions.equals(mOpenedEditions.toString());
    }

    private void applyRightsForTags() {
        // Resets every unlock first, so rights withdrawn since the last call lock again.
        for (SecuredTagItem si : mSecuredData.values()) {
            si.protectAll();
        }
        if (mRights != null) {
            try {
                for (int i = 0; i < mRights.length(); i++) {
                    JSONObject right = mRights.getJSONObject(i);
                    long time = right.getLong("ValidTo");
                    JSONArray permissions = right.getJSONArray("Permissions");
                    for (int index = 0; index < permissions.length(); index++) {
                        JSONObject permission = permissions.getJSONObject(index);
                        String collection = ParseUtils.optString(permission, "Collection");
                        String tagName = ParseUtils.optString(permission, "Tag");
                        tagName = removeSpaces(tagName);

                        // A permission with a Tag unlocks only that declared tag; one without a
                        // Tag unlocks the collection in every tag. Expired ValidTo values are
                        // stored too, and isSecured treats them as locked.
                        if (!TextUtils.isEmpty(tagName)) {
                            SecuredTagItem item = mSecuredData.get(tagName);
                            if (item != null)
                                item.unprotect(collection, time);
                        } else {
                            for (SecuredTagItem item : mSecuredData.values()) {
                                item.unprotect(collection, time);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Prices are refreshed even when no rights are set.
        Cart.getInstance().updatePrices();
    }

}
