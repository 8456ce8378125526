package com.cybetec.field;

/**
 * Fields that the app itself reads or writes. key is the field's token in template texts,
 * name the name the portal and the server use, save tells if the value persists.
 */
public enum FieldName {
	USER_NAME("UserName", true),
	PASSWORD("Password", true),
	CONFIRM_PASSWORD("ConfirmPassword", false),
	NEW_PASSWORD("NewPassword", false),
	OLD_PASSWORD("OldPassword", false),
	EMAIL("Email", true),
	FIRST_NAME("FirstName", true),
	MIDDLE_NAME("MiddleName", true),
	LAST_NAME("LastName", true),
	BIRTHDAY("Birthday", true),
	PHONE("Phone", true),
	LOCATION("Location", true),
	ADDRESS("Address", true),
	CITY("City", true),
	STATE("State", true),
	ZIP("Zip", true),
	COUNTRY("Country", true),
	MARKETING_MATERIAL("MarketingMaterial", true),
	GENDER("Gender", true, FieldDataType.INTEGER),
	SID("SID", true),
	SUBSCRIBER_ID("SubscriberID", true),
	SUBSCRIBER_EXTERNAL_ID("SubscriberExternalID", true),
	PORTAL_DEVICE_ID("DeviceID", true),
	PROFILE_PICTURE("ProfilePicture", true),
	FACEBOOK_PICTURE("FacebookPicture", false),
	PHOTO("Photo", false),
	VIDEO("Video", false),
	ADDRESS_MULTI("AddressMulti", true),
	LOCATION_MULTI("LocationMulti", true),
	CARD_NUMBER("CardNumber", false),
	EXPIRATION("Expiration", false),
	CARD_CVN("CardCVN", false),
	CARD_CVV("CardCVV", false),
	CARD_FIRST_NAME("CardFirstName", true),
	CARD_LAST_NAME("CardLastName", true),
	SEARCH("Search", false),
	NOTES("Notes", true),
	LAST_ERROR("LastError", false),
	RECORD_ID("RecordID", false),
	SESSION_ID("SessionID", true),
	SLIDER_VALUE("SliderValue", true, FieldDataType.INTEGER),
	ADD_QUANTITY("AddQuantity", false, FieldDataType.INTEGER),
	QUANTITY("Quantity", false, FieldDataType.INTEGER),
	FINAL_PRICE("FinalPrice", false),
	SHIPMENT_METHOD("ShipmentMethod", true),
	DONATIONS("Donations", true),
	NUMBER_1("Number1", true),
	CHECKBOX_1("Checkbox1", true),
	CHECKBOX_2("Checkbox2", true),
	CHECKBOX_3("Checkbox3", true);

	/** Marks a field token in texts: "!" and the name. */
	public static final String KEY_PREFIX = "!";

	public final String key;
	public final String name;
	public final boolean save;
	public final FieldDataType type;

	FieldName(String name, boolean save) {
		this(name, save, FieldDataType.STRING);
	}

	FieldName(String name, boolean save, FieldDataType type) {
		this.name = name;
		this.key = KEY_PREFIX + name;
		this.save = save;
		this.type = type;
	}

	/** The field name whose key is the given one (case ignored), or null. */
	public static FieldName fromKey(String key) {
		for (FieldName fieldName : values()) {
			if (fieldName.key.equalsIgnoreCase(key)) {
				return fieldName;
			}
		}
		return null;
	}
}
