package com.cybetec.field.type;

import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldUtils;

/**
 * The quantity of a cart product: read from and written to the product itself.
 */
public class FieldProduct extends FieldTyped {

	public FieldProduct(FieldName fieldName) {
		super(fieldName);
	}

	/** A value that is not a number leaves the quantity as it is. */
	@Override
	public void setValue(Object value, ProductDataItem product) {
		Object quantity = value instanceof String ? FieldUtils.parseValue((String) value, type) : value;
		if (quantity instanceof Integer) {
			Cart.getInstance().setProductQuantity(product, (Integer) quantity);
			onChanged();
		}
	}

	@Override
	public String getValueString(ProductDataItem product) {
		return product != null ? String.valueOf(product.quantity) : "";
	}

	/** The quantities belong to the cart, which clears them itself. */
	@Override
	public void clear() {
	}

	@Override
	public String getServerString() {
		return "";
	}
}
