/*
 * Holds the article replacements for one panel: a single value for the null key and a lazily
 * created map for named keys. replaceArticle reports whether the stored value actually changed,
 * which MainPageStackItem.replacePanelArticle passes on to its caller.
 */
package com.cybetec.ui.stack;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ReplacePanelItem {
    private String mReplaceArticle;
    private Map<String, String> mReplaceArticles;
    
    /**
     * A null key reads the single value; an unknown key or a missing map gives null.
     */
    public String getReplaceArticle(String key) {
        if (key == null) {
            return mReplaceArticle;
        }
        
        if (mReplaceArticles != null) {
            String article = mReplaceArticles.get(key);
            if (article != null) {
                return article;
            }
        }
        
        return null;
    }
    
    /**
     * Values are compared with TextUtils.equals, so storing null under a key that is absent
     * returns false and adds no entry.
     */
    public boolean replaceArticle(String key, String value) {
        if (key == null) {
            if (!TextUtils.equals(value, mReplaceArticle)) {
                mReplaceArticle = value;
                return true;
            }
        } else {
            if (mReplaceArticles == null) {
                mReplaceArticles = new HashMap<String, String>();
            }
            if (!TextUtils.equals(value, mReplaceArticles.get(key))) {
                mReplaceArticles.put(key, value);
                return true;
            }
        }
        
        return false;
    }
}
