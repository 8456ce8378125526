/*
 * Holds named text values in a map that is created only on the first update, so reads on a
 * never-updated instance treat the missing map as empty. makeCopy builds a separate map whose
 * values are new String or SpannableStringBuilder objects, so the copy does not share the map or
 * its value objects with the source.
 */
package com.cybetec.calc.page;

import android.text.SpannableStringBuilder;

import java.util.HashMap;
import java.util.Map;

public class TextColumns {
    private Map<String, CharSequence> mTextColumns;

    public boolean has(String key) {
        return mTextColumns != null && mTextColumns.containsKey(key);
    }

    public void update(String key, CharSequence value) {
        if (mTextColumns == null) {
            mTextColumns = new HashMap<>();
        }
        mTextColumns.put(key, value);
    }

    public CharSequence get(String key) {
        if (mTextColumns != null) {
            return mTextColumns.get(key);
        }
        return null;
    }

    public boolean isEmpty() {
        return mTextColumns == null || mTextColumns.size() == 0;
    }

    public TextColumns makeCopy() {
        TextColumns textColumns = new TextColumns();
        if (mTextColumns != null) {
            textColumns.mTextColumns = new HashMap<>(mTextColumns.size());
            for (Map.Entry<String, CharSequence> entry : mTextColumns.entrySet()) {
                CharSequence value = entry.getValue();
                if (value instanceof String) {
                    value = new String((String) value);
                } else {
                    // Any value that is not a String is copied into a SpannableStringBuilder, so
                    // the copy holds mutable spanned text whatever CharSequence type the source
                    // held.
                    value = new SpannableStringBuilder(value);
                }
                textColumns.mTextColumns.put(entry.getKey(), value);
            }
        }
        return textColumns;
    }
}
