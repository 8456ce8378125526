package com.cybetec.calc.page;

import com.cybetec.model.data.Data;

import java.util.List;

/**
 * The cart's products: each record goes with the sku of its product.
 */
public class CartDataDuplicatedItem extends DataDuplicatedItem {
	private final List<String> mSkus;

	public CartDataDuplicatedItem(List<Data> datas, List<String> skus) {
		super(datas);
		mSkus = skus;
	}

	/** The sku of the record last handed out by getNextData(). */
	public String getSku() {
		int index = getPosition() - 1;
		return index >= 0 && index < mSkus.size() ? mSkus.get(index) : null;
	}
}
