/*
 * Wraps one Data article describing a place where a doctor sees patients, reading its clinic,
 * home-visit and urgent flags, location, currency and prices from tags once at construction. The
 * sale price is preferred over the retail price, and a Price object is built from it on first
 * request and then cached.
 */
package com.cybetec.services.data.airdr;

import com.cybetec.model.data.Currency;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Price;
import com.cybetec.model.data.Tag;
import com.cybetec.services.data.airdr.utils.AirDrUtils;

public class DoctorClinic {
	public final Data data;
	public final String location;
	public final boolean urgent;
	public final boolean isClinic;
	public final boolean isHomeVisit;
	public final String currencyCode;
	public final String salePrice;
	public final String retailPrice;
	private Price price;

	public DoctorClinic(Data data) {
		this.data = data;
		urgent = AirDrUtils.isEmergency(data);
		isClinic = AirDrUtils.isClinic(data);
		isHomeVisit = AirDrUtils.isHomeVisit(data);
		location = data.getTagValue(Tag.LOCATION_ID);
		currencyCode = data.getTagValue(Tag.CURRENCY_ID);
		salePrice = data.getTagValue(Tag.SALE_PRICE_ID);
		retailPrice = data.getTagValue(Tag.RETAIL_PRICE_ID);
	}

	public String getId() {
		return data.id;
	}

	/**
	 * Valid when either a sale or a retail price tag is present.
	 */
	public boolean isValid() {
		return getPriceStr() != null;
	}

	public Price getPrice() {
		// Built once and cached; with no price string it stays null and is retried on each call.
		if (price == null) {
			String priceStr = getPriceStr();
			if (priceStr != null) {
				Currency currency = data.model.getCurrency(currencyCode);
				price = new Price(currency, priceStr);
			}
		}
		return price;
	}

	public String getPriceStr() {
		return salePrice != null ? salePrice : retailPrice;
	}

	/**
	 * With checkRetail true the retail price wins when present; otherwise the sale price is
	 * preferred.
	 */
	public String getPriceStr(boolean checkRetail) {
		return checkRetail && retailPrice != null ? retailPrice : getPriceStr();
	}
}
