/*
 * Computes a signed sum of tag float values, adding ordinary items and subtracting negative ones.
 * The type decides how the sum is used: plain per product, multiplied by quantity, or totalled
 * over every cart product. getValueString formats the result as money. getDataValue works on raw
 * Data and picks between the global and local currency.
 */
package com.cybetec.field.type;

import com.cybetec.NewManager;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Tag;
import com.cybetec.module.application.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Field that represents complex value: sum of tag values, where negative
 * items are subtracted instead of added.
 */
public class FieldTagComplex extends FieldBase {

	private List<Item> mItems = new ArrayList<>();

	/**
	 * One of the TYPE_ constants. It chooses both the weighting in getValue and the currency
	 * handling in getDataValue.
	 */
	private int type;
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_PRODUCTS = 1;
	public static final int TYPE_ALL_PRODUCTS = 2;
	/** Data value is returned only if the article's currency does not match the app currency. Otherwise returns NULL. */
	public static final int TYPE_ARTICLE_CURRENCY = 3;
	
	public FieldTagComplex(String name, int type) {
		super(name);
		this.type = type;
	}

	public void addItem(FieldTag fieldTag, boolean isNegative) {
		mItems.add(new Item(fieldTag, isNegative));
	}

	/**
	 * TYPE_NONE and TYPE_ARTICLE_CURRENCY fall to the default branch and return the unweighted
	 * sum. Example: an item sum of 5 with quantity 3 gives 15 for TYPE_PRODUCTS. TYPE_ALL_PRODUCTS
	 * ignores the data argument and totals sum times quantity over the cart.
	 */
	private float getValue(ProductDataItem data) {
		switch (type) {
		case TYPE_ALL_PRODUCTS:
			float allProductsValue = 0;
			for (ProductDataItem product : Cart.getInstance().getProducts().getItems()) {
				allProductsValue += getValueForProduct(product) * product.quantity;
			}
			return allProductsValue;

		case TYPE_PRODUCTS:
			// A null product yields 0 here without calling getValueForProduct.
			return data != null ? getValueForProduct(data) * data.quantity : 0;

		default:
			return getValueForProduct(data);
		}
	}

	@Override
	public String getValueString(ProductDataItem data) {
		float value = getValue(data);
		return NewManager.getInstance().getTemplateModel().formatMoney(value);
	}

	/**
	 * Example: items A = 10 (positive) and B = 3 (negative) give 10 - 3 = 7.
	 */
	private float getValueForProduct(ProductDataItem data) {
		float value = 0;
		for (Item i : mItems) {
			float itemValue = 0;
			// With a missing product or missing product data, every item counts as 0, so the
			// result is 0.
			if (data != null && data.data != null) {
				itemValue = data.data.getTagFloatValue(i.field.tagId);
			}
			if (i.negative)
				value -= itemValue;
			else
				value += itemValue;
		}
		return value;
	}
	
	public String getDataValue(Data data) {
		float value = getValueForData(data);
		String currency = data.getTagValue(Tag.CURRENCY_ID);
		// useGlobal starts as the opposite of the local-currency preference. For
		// TYPE_ARTICLE_CURRENCY, a currency matching the app's returns null. Any other currency
		// flips the flag, so formatting goes against the usual setting.
		boolean useGlobal = !Preferences.getInstance().isLocalCurrency();
		if (type == TYPE_ARTICLE_CURRENCY) {
			if (data.model.isMatchAppCurrency(currency))
				return null;
			else
				useGlobal = !useGlobal;
		}
		return data.model.formatMoneyWithCurrency(value, currency, useGlobal);
	}
	
	private float getValueForData(Data data) {
		float value = 0;
		for (Item i : mItems) {
			// Unlike getValueForProduct, data must be non-null here.
			float itemValue = data.getTagFloatValue(i.field.tagId);
			if (i.negative)
				value -= itemValue;
			else
				value += itemValue;
		}
		return value;
	}

	@Override
	public void clear() {};

	@Override
	public String getServerString() {
		return "";
	};

	/**
	 * Pairs a tag field with its sign. It is a non-static inner class, so each item references its
	 * enclosing field.
	 */
	private class Item {
		FieldTag field;
		boolean negative;

		public Item(FieldTag fieldTag, boolean isNegative) {
			field = fieldTag;
			negative = isNegative;
		}
	}

}
