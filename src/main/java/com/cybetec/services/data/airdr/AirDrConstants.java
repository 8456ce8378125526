package com.cybetec.services.data.airdr;

import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;

/**
 * Names and keys of the doctor appointments screens: pages and panels of the template, field keys
 * (a "!Radio" key is a radio group, a "!Checkbox" key a check box), messages (found in the
 * template by their ids), titles and time limits.
 */
public class AirDrConstants {

	/** Dates the server sends and takes, e.g. "2024-06-05". */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	// pages
	public static final int PAGE_CATEGORY = 2;
	public static final int PAGE_DOCTOR = 3;
	public static final int PAGE_WIZARD = 4;
	public static final int PAGE_APPOINTMENTS = 5;
	public static final int PAGE_ACCEPT = 6;
	public static final int PAGE_ACCOUNT = 7;
	public static final int PAGE_TERMS_OF_USE = 8;
	public static final int PAGE_TIME_RANGE = 9;

	// panels
	public static final int PANEL_DOCTORS = 101;
	public static final int PANEL_WIZARD = 102;
	public static final int PANEL_PAYMENT = 103;
	public static final int PANEL_PAYMENT_TYPES = 104;
	public static final int PANEL_SAVED_CARD = 105;
	public static final int PANEL_APPOINTMENTS_DOCTOR = 106;
	public static final int PANEL_APPOINTMENTS_PATIENT = 107;

	// fields
	public static final String FIELD_SEARCH = "!Search";
	public static final String FIELD_NOTES = "!Notes";
	/** The multi field set of picked locations, "latitude;longitude". */
	public static final String FIELD_LOCATION = "!LocationMulti";
	public static final String FIELD_ADDRESS = "!PatientAddress";
	public static final String FIELD_CONTACT_NAME = "!ContactName";
	public static final String FIELD_PATIENT_FIRST_NAME = "!PatientFirstName";
	public static final String FIELD_PATIENT_LAST_NAME = "!PatientLastName";
	public static final String FIELD_PATIENT_PHONE = "!PatientPhone";
	public static final String FIELD_PATIENT_BIRTHDAY = "!PatientBirthday";
	/** The multi field set of the appointment's photos, numbered 1 to 5. */
	public static final String FIELD_PHOTO = "!Photo";
	public static final String FIELD_REVIEW = "!Review";
	public static final FieldName FIELD_CARD_NUMBER = FieldName.CARD_NUMBER;
	public static final String FIELD_CARD_SUFFIX = "!CardSuffix";
	/** The base id of the chosen visit time entry. */
	public static final String FIELD_VISIT_TIME = "!VisitTime";
	/** The highest price shown, in the display currency. */
	public static final String FIELD_PRICE = "!PriceLimit";

	public static final String RADIO_GENDER = "!RadioGender";
	public static final String RADIO_SORT = "!RadioSort";
	public static final String RADIO_LOCATION = "!RadioLocation";
	public static final String RADIO_VISIT_PLACE = "!RadioVisitPlace";

	public static final String CHECKBOX_TODAY = "!CheckboxToday";
	public static final String CHECKBOX_TOMORROW = "!CheckboxTomorrow";
	public static final String CHECKBOX_AFTER_TOMORROW = "!CheckboxAfterTomorrow";

	/** The base id of the visit time entry that asks for an urgent visit. */
	public static final String VISIT_TIME_URGENT = "!VisitTimes-13";

	/** The tag of a clinic that holds its availability rows. */
	public static final int TAG_AVAILABILITY = 31;

	// messages
	public static final AppMessage AIRDR_MISSING_SLOTS_SELECTION = new AppMessage(AppMessage.TYPE_OK, "!MA001");
	public static final AppMessage AIRDR_OVERLAP = new AppMessage(AppMessage.TYPE_OK, "!MA002");
	public static final AppMessage AIRDR_UPDATED = new AppMessage(AppMessage.TYPE_OK, "!MA003");
	public static final AppMessage AIRDR_APPOINTMENT_TOO_SOON = new AppMessage(AppMessage.TYPE_OK, "!MA004");
	public static final AppMessage AIRDR_APPOINTMENT_IN_THE_PAST = new AppMessage(AppMessage.TYPE_OK, "!MA005");
	public static final AppMessage AIRDR_CONFIRM_VISIT = new AppMessage(AppMessage.TYPE_OK, "!MA006");
	public static final AppMessage AIRDR_VISIT_TYPE_ERROR = new AppMessage(AppMessage.TYPE_OK, "!MA007");
	public static final AppMessage AIRDR_DOCTOR_IN_TIME = new AppMessage(AppMessage.TYPE_CONFIRMATION, "!MA008");
	public static final AppMessage AIRDR_DOCTOR_OUT_OF_TIME = new AppMessage(AppMessage.TYPE_CONFIRMATION, "!MA009");
	public static final AppMessage AIRDR_PORTAL_UPDATED = new AppMessage(AppMessage.TYPE_OK, "!MA010");

	// titles
	public static final String TITLE_URGENT = "Urgent";
	public static final String TITLE_EXTRA_NOTES = "notes";
	public static final String TITLE_EXTRA_AMOUNT = "amount";

	// limits, in seconds
	/** A visit can be cancelled until this long before it. */
	public static final int PARAM_APPOINTMENT_CANCELLATION = 24 * 60 * 60;
	/** A visit can be rated for this long after it. */
	public static final int PARAM_RATE_US_RETENTION = 7 * 24 * 60 * 60;
	/** The window searched for a free time when any time will do. */
	public static final int PARAM_ANYTIME = 24 * 60 * 60;

	private AirDrConstants() {}
}
