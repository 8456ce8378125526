/*
 * Stores values of one field type under string keys. When the field is saved, the values are
 * restored from preferences at construction. After each change or clear, the whole map is written
 * back as a JSON array of key/value objects.
 */
package com.cybetec.field.type;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldUtils;
import com.cybetec.model.data.Article;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values for articles, keyed by string, that are saved / restored automatically.
 */
public class FieldArticle extends FieldCommonBase {
	/**
	 * A HashMap, so the order of entries in the saved JSON follows the map's iteration order, not
	 * the order of insertion.
	 */
	private Map<String, Object> mValues = new HashMap<>();

	public FieldArticle(FieldName fieldName) {
		super(fieldName);

		// mSave and mPrefs come from the base class. The map is restored only when saving is on,
		// and a missing preferences entry leaves it empty.
		if (mSave) {
			String prefsValue = mPrefs.getString(getPrefsKey(), null);
			if (prefsValue != null) {
				fromJson(prefsValue);
			}
		}
	}

	/**
	 * The article argument plays no part in the lookup, so every article sees the same value for a
	 * key. An absent key gives null.
	 */
	public Object getArticleValue(Article article, String key) {
		return mValues.get(key);
	}

	public String getArticleValueString(Article article, String key) {
		return FieldUtils.getValueString(getArticleValue(article, key), type);
	}

	public String formatArticleValue(Article article, String key) {
		return FieldUtils.formatValue(getArticleValue(article, key), type);
	}

	/**
	 * A null value removes the key instead of storing null, so toJson never writes a null value.
	 * On every call the whole map is serialized and committed synchronously.
	 */
	public void setArticleValue(String key, Object value) {
		if (value == null) {
			mValues.remove(key);
		} else {
			mValues.put(key, value);
		}
		if (mSave) {
			mPrefs.edit().putString(getPrefsKey(), toJson()).commit();
		}
	}

	private String toJson() {
		JSONArray jsonValues = new JSONArray();

		try {
			for (String key : mValues.keySet()) {
				JSONObject jsonValue = new JSONObject();
				jsonValue.put("key", key);
				// Values are stored as text formatted with the field's type, so fromJson can parse
				// them back with the same type.
				jsonValue.put("value", FieldUtils.formatValue(mValues.get(key), type));
				jsonValues.put(jsonValue);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String jsonString = jsonValues.toString();

		return jsonString;
	}

	private void fromJson(String jsonString) {
		try {
			JSONArray jsonValues = new JSONArray(jsonString);
			for (int i = 0; i < jsonValues.length(); i++) {
				JSONObject jsonValue = jsonValues.getJSONObject(i);
				// optString gives an empty string, rather than throwing, when "key" or "value" is
				// absent.
				String key = jsonValue.optString("key");
				Object value = FieldUtils.parseValue(jsonValue.optString("value"), type);
				mValues.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clear() {
		mValues.clear();
		if (mSave) {
			mPrefs.edit().putString(getPrefsKey(), toJson()).commit();
		}
	}

	@Override
	public void setValue(Object value, ProductDataItem product) {}

	@Override
	public String getValueString(ProductDataItem product) {
		return null;
	}
}
