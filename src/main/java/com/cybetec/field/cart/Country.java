/*
 * Holds one country's tax rate, its shipping costs keyed by combo item, and its list of states.
 * Tax and shipping can fall back to a parent country when they are not set on this one.
 */
package com.cybetec.field.cart;

import com.cybetec.field.type.combo.FieldComboItem;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Country extends FieldComboItem {
	/**
	 * Must be allocated with createShippings before putShipping is called. While it is null,
	 * getShippings returns the parent's map itself.
	 */
	private Map<FieldComboItem, Float> shippings; // null means to load from parent
	/**
	 * A new Country starts at 0, so the parent is consulted only after setTax(-1).
	 */
	private float tax; // -1 means to load from parent
	private Country parent;
	private Set<FieldComboItem> states = new LinkedHashSet<>();

	public Country(String code, String name) {
		super(code, name);
	}

	public float getTax() {
		// Reads the parent's raw field rather than calling parent.getTax(), so the fallback goes
		// up only one level.
		return tax!=-1 ? tax : parent.tax;
	}

	public Map<FieldComboItem, Float> getShippings() {
		return shippings!=null ? shippings : parent.shippings;
	}

	public void createShippings() {
		if (shippings == null)
			shippings = new LinkedHashMap<>();
	}

	public void putShipping(FieldComboItem item, float shipping) {
		shippings.put(item, shipping);
	}

	public void setTax(float tax) {
		this.tax = tax;
	}

	public void setParent(Country parent) {
		this.parent = parent;
	}

	public void addState(FieldComboItem state) {
		states.add(state);
	}

	public Set<FieldComboItem> getStates() {
		return states;
	}
}
