package com.cybetec.services.data.airdr;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cybetec.Config;
import com.cybetec.NewManager;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.AppMessage;
import com.cybetec.model.Expiration;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.Preferences;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.request.RequestPost;
import com.cybetec.plugin.GMPlugInAirDoctorBookHours;
import com.cybetec.plugin.GMPlugInAirDoctorRatingStars;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.airdr.availability.Availability;
import com.cybetec.services.data.airdr.availability.AvailabilityCallback;
import com.cybetec.services.data.airdr.availability.AvailabilityGroupItem;
import com.cybetec.services.data.airdr.availability.AvailabilityItem;
import com.cybetec.services.data.airdr.availability.AvailabilitySingleItem;
import com.cybetec.services.data.airdr.message.MessageData;
import com.cybetec.services.data.airdr.search.AirDrSearch;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.portal.PaymentToken;
import com.cybetec.services.portal.PaymentTokenListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.parser.ParseUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the appointments server for the logged-in portal user (a patient, a doctor or an
 * aggregator of doctors): the user's appointments and messages, booking, changing and cancelling
 * appointments, the availability of the doctor's clinics, and the booking wizard's choice of
 * doctor, tab (0 clinic, 1 home visit, 2 urgent) and clinic. Every request carries the portal
 * subscriber id and session id; answers are JSON.
 */
public class AirDoctorManager extends BaseDataManager implements AvailabilityCallback {
	public static final int FETCH_MESSAGES = 0;

	private static final String PATH = "%s/airdr/%s";
	private static final String KEY_TIPS = "airdr_tips_shown";

	private final Map<String, Appointment> mAppointments = new HashMap<String, Appointment>();
	private final List<Appointment> mAppointmentList = new ArrayList<Appointment>();
	private List<Data> mMessages;
	private int mUserType;
	private String[] mDoctorIds;
	private boolean mTermsAccepted = true;
	private boolean mIsRefreshing;
	private int mRefreshGeneration;
	private final List<UpdateListener> mRefreshListeners = new ArrayList<UpdateListener>();

	private final Map<String, Availability> mAvailabilities = new HashMap<String, Availability>();
	private final Map<String, AvailabilityItem> mAvailabilityItems = new HashMap<String, AvailabilityItem>();

	private String mSelectedDoctor;
	private int mActiveTab;
	private String mUrgentClinic;
	private AirDrSearch mSearch;

	// ===== data manager =====

	/**
	 * Reads the doctors' titles from the template: each list is the children of one record, whose
	 * tag 3 titles are taken in order (days of week from Monday, statuses from 1, times of day,
	 * today to the day after tomorrow, clinic types and filters).
	 */
	@Override
	public void setTemplateModel(Template model) {
		super.setTemplateModel(model);
		if (model != null) {
			AirDrUtils.updateTitlesArrays(readTitles("!DayOfWeekTitles"), readTitles("!StatusTitles"),
					readTitles("!TimeOfDayTitles"), readTitles("!DayTitles"), readTitles("!ClinicTitles"),
					readTitles("!FilterTitles"));
		}
	}

	private String[] readTitles(String baseId) {
		List<Data> items = mModel.getChildArticles(mModel.getArticleIdByBaseId(baseId));
		String[] titles = new String[items.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = items.get(i).getTagValue(3);
		}
		return titles;
	}

	@Override
	protected List<Data> onTemplateModelUpdated() {
		// Clinic hours come from the template, so they are read again from the new one.
		for (Availability availability : mAvailabilities.values()) {
			availability.destroy();
		}
		mAvailabilities.clear();
		for (Appointment appointment : mAppointmentList) {
			bindAppointment(appointment);
		}
		return mMessages != null ? new ArrayList<Data>(mMessages) : null;
	}

	@Override
	public void fetchData(FetchRequest request, final FetchListener listener) {
		if (request.methodId != FETCH_MESSAGES) {
			listener.onFetchFinished(FetchResult.createError());
			return;
		}
		send("messages", new JSONObject(), new Callback() {
			@Override
			void onSuccess(JSONObject json) {
				List<Data> messages = new ArrayList<Data>();
				JSONArray array = json.optJSONArray("messages");
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject item = array.optJSONObject(i);
					if (item != null) {
						MessageData message = new MessageData(ExternalManagers.getNextArticleId(), item);
						mModel.addExternalData(message);
						messages.add(message);
					}
				}
				clearCache();
				mMessages = messages;
				listener.onFetchFinished(FetchResult.createUpdate(true));
			}

			@Override
			void onError() {
				listener.onFetchFinished(FetchResult.createError());
			}
		});
	}

	@Override
	public void clearCache() {
		if (mMessages != null && mModel != null) {
			for (Data message : mMessages) {
				mModel.removeExternalData(message);
			}
		}
		mMessages = null;
	}

	/**
	 * Null until the messages are fetched.
	 */
	public List<Data> getMessages() {
		return mMessages;
	}

	// ===== user =====

	/**
	 * 0 patient, 1 doctor, 2 aggregator of doctors.
	 */
	public int getUserType() {
		return mUserType;
	}

	public boolean isDoctor() {
		return mUserType != 0;
	}

	/**
	 * The base ids of the doctors the user works as; null for a patient.
	 */
	public String[] getDoctorIds() {
		return mDoctorIds;
	}

	public boolean needTermsOfUse() {
		return Portal.getInstance().isLogged() && !mTermsAccepted;
	}

	public void acceptTermsOfUse() {
		mTermsAccepted = true;
		send("terms", new JSONObject(), null);
	}

	public void onApplicationOpen(boolean refresh) {
		if (refresh && Portal.getInstance().isLogged()) {
			refreshAppointments(false);
		}
	}

	public void onApplicationClose() {
		clearCache();
	}

	/**
	 * Another user's data is dropped, and the new user's is fetched.
	 */
	public void onPortalLoginChange() {
		clearAppointments();
		clearCache();
		mUserType = 0;
		mDoctorIds = null;
		mTermsAccepted = true;
		mRefreshGeneration++;
		mIsRefreshing = false;
		if (Portal.getInstance().isLogged()) {
			refreshAppointments(false);
		}
	}

	// ===== appointments =====

	public void refreshAppointments(boolean showWait) {
		refreshAppointments(showWait, null);
	}

	/**
	 * Fetches the user's appointments. Calls made while a fetch runs wait for that fetch; every
	 * listener hears its result.
	 */
	public void refreshAppointments(final boolean showWait, UpdateListener listener) {
		if (listener != null) {
			mRefreshListeners.add(listener);
		}
		if (mIsRefreshing) {
			return;
		}
		mIsRefreshing = true;
		final int generation = mRefreshGeneration;
		if (showWait) {
			NewManager.getInstance().showWaitingDialog(com.cybetec.util.TaskRunMode.HOUR_GLASS);
		}
		send("appointments", new JSONObject(), new Callback() {
			@Override
			void onSuccess(JSONObject json) {
				if (generation != mRefreshGeneration) {
					onError();
					return;
				}
				try {
					setAppointments(json);
					finish(true);
				} catch (JSONException e) {
					e.printStackTrace();
					finish(false);
				}
			}

			@Override
			void onError() {
				finish(false);
			}

			private void finish(boolean result) {
				if (showWait) {
					NewManager.getInstance().closeWaitingDialog();
				}
				if (generation != mRefreshGeneration) {
					return;
				}
				mIsRefreshing = false;
				List<UpdateListener> listeners = new ArrayList<UpdateListener>(mRefreshListeners);
				mRefreshListeners.clear();
				for (UpdateListener l : listeners) {
					l.onFinished(result);
				}
				if (getUI() != null) {
					getUI().refreshAll();
				}
			}
		});
	}

	/**
	 * Takes the server's answer: {"userType", "doctorIds", "termsAccepted", "appointments"}.
	 */
	void setAppointments(JSONObject json) throws JSONException {
		mUserType = json.optInt("userType");
		mTermsAccepted = json.optBoolean("termsAccepted", true);
		JSONArray ids = json.optJSONArray("doctorIds");
		mDoctorIds = null;
		if (ids != null) {
			mDoctorIds = new String[ids.length()];
			for (int i = 0; i < ids.length(); i++) {
				mDoctorIds[i] = ids.getString(i);
			}
		}
		clearAppointments();
		JSONArray array = json.optJSONArray("appointments");
		for (int i = 0; array != null && i < array.length(); i++) {
			Appointment appointment = new Appointment(array.getJSONObject(i), isDoctor());
			// An appointment whose doctor is not in the template cannot be shown.
			if (bindAppointment(appointment)) {
				appointment.init();
				mAppointmentList.add(appointment);
				mAppointments.put(appointment.getId(), appointment);
			}
		}
	}

	private boolean bindAppointment(Appointment appointment) {
		if (mModel == null) {
			return false;
		}
		Data doctor = mModel.getDataByBaseId(appointment.doctorArticleId);
		if (doctor == null) {
			return false;
		}
		appointment.setData(doctor, mModel.getDataByBaseId(appointment.clinicArticleId));
		return true;
	}

	private void clearAppointments() {
		for (Appointment appointment : mAppointmentList) {
			appointment.destroyData();
		}
		mAppointmentList.clear();
		mAppointments.clear();
	}

	public Appointment getAppointment(String id) {
		return id != null ? mAppointments.get(id) : null;
	}

	public boolean isAppointmentExists(String id) {
		return getAppointment(id) != null;
	}

	/**
	 * The records of the appointments that pass the filter (see Appointment.passFilter).
	 */
	public List<Data> getAppointmentList(int filter) {
		List<Data> list = new ArrayList<Data>();
		for (Appointment appointment : mAppointmentList) {
			if (appointment.passFilter(filter)) {
				list.add(appointment.getData());
			}
		}
		return list;
	}

	public boolean hasAppointments(int filter) {
		for (Appointment appointment : mAppointmentList) {
			if (appointment.passFilter(filter)) {
				return true;
			}
		}
		return false;
	}

	public int getActiveAppointmentsCount() {
		int count = 0;
		for (Appointment appointment : mAppointmentList) {
			if (appointment.isActive()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The first appointment the server lists, or null.
	 */
	public Appointment getFirstAppointment() {
		return mAppointmentList.isEmpty() ? null : mAppointmentList.get(0);
	}

	/**
	 * The first appointment that waits for this user: a new request (status 1) for a doctor, an
	 * offer to confirm (status 5) or a visit to rate for a patient.
	 */
	public Appointment getNextActionAppointment() {
		for (Appointment appointment : mAppointmentList) {
			if (isDoctor() ? appointment.status == 1
					: appointment.status == 5 || appointment.status == 13 && appointment.isActive()) {
				return appointment;
			}
		}
		return null;
	}

	/**
	 * Whether the chosen day and time fall in the hours of the chosen clinic.
	 */
	public boolean matchSelectedInTime(Appointment appointment) {
		Data clinic = appointment.getClinicData();
		if (clinic == null || !appointment.isDateTimeSelected()) {
			return false;
		}
		return getAvailability(clinic.id).checkAppointmentTime(appointment.getSelectedDay(),
				appointment.getSelectedTime());
	}

	/**
	 * Books the visit the wizard describes at the clinic, paid by the token when there is one.
	 */
	public void createAppointment(Data clinic, PaymentToken token, UpdateListener listener) {
		try {
			JSONObject body = getWizardJson(clinic);
			if (token != null) {
				body.put("paymentToken", token.token);
			}
			sendAndRefresh("appointment/create", body, listener);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onFinished(false);
		}
	}

	/**
	 * Saves the wizard's changes to the appointment, at the clinic given.
	 */
	public void editAppointment(Appointment appointment, Data clinic, UpdateListener listener) {
		try {
			JSONObject body = getWizardJson(clinic);
			body.put("appointmentId", appointment.appointmentId);
			sendAndRefresh("appointment/update", body, listener);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onFinished(false);
		}
	}

	/**
	 * Saves the patient's rating and review of the visit.
	 */
	public void editAppointment(Appointment appointment, UpdateListener listener) {
		try {
			JSONObject body = new JSONObject();
			body.put("appointmentId", appointment.appointmentId);
			GMPlugInAirDoctorRatingStars stars = ExternalManagers.getPlugIn(GMPlugInAirDoctorRatingStars.class, true);
			body.put("rating", stars.getRating());
			body.put("review", fieldString(AirDrConstants.FIELD_REVIEW));
			sendAndRefresh("appointment/review", body, listener);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onFinished(false);
		}
	}

	/**
	 * Moves the appointment to a new status, but only when the server still holds the status it
	 * had here: the appointments are fetched first, and a changed status fails the call. Accepting
	 * (5, 9) sends the chosen day, time, doctor and clinic; confirming a visit (13) sends the
	 * extras.
	 */
	public void setAppointmentStatusSafely(final Appointment appointment, final int status,
			final UpdateListener listener) {
		final int oldStatus = appointment.status;
		final String id = appointment.getId();
		refreshAppointments(false, new UpdateListener() {
			@Override
			public void onFinished(boolean result) {
				Appointment current = getAppointment(id);
				if (!result || current == null || current.status != oldStatus) {
					listener.onFinished(false);
					return;
				}
				try {
					JSONObject body = new JSONObject();
					body.put("appointmentId", appointment.appointmentId);
					body.put("status", status);
					if ((status == 5 || status == 9) && appointment.isDateTimeSelected()) {
						body.put("date", new SimpleDateFormat(AirDrConstants.DATE_FORMAT, Locale.US)
								.format(AirDrUtils.getDateByOffset(appointment.getSelectedDay())));
						body.put("time", appointment.getSelectedTime().toString());
						body.put("doctorArticleId", appointment.getSelectedDoctorArticle());
						body.put("clinicArticleId", appointment.getSelectedClinicArticle());
					}
					if (status == 13) {
						body.put("extras", appointment.getLocalExtras().toJson());
					}
					sendAndRefresh("appointment/status", body, listener);
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onFinished(false);
				}
			}
		});
	}

	private JSONObject getWizardJson(Data clinic) throws JSONException {
		FieldManager fields = FieldManager.getInstance();
		JSONObject body = new JSONObject();
		body.put("clinicArticleId", clinic.baseId);
		body.put("doctorArticleId", clinic.parentId != null && mModel.getData(clinic.parentId) != null
				? mModel.getData(clinic.parentId).baseId : null);
		body.put("appointmentType", mActiveTab == 2 ? 1 : 0);
		GMPlugInAirDoctorBookHours hours = ExternalManagers.getPlugIn(GMPlugInAirDoctorBookHours.class, true);
		body.put("ranges", AirDrUtils.convertRangesToToken(hours.getRanges(clinic.id)));
		body.put("patientFirstName", fieldString(AirDrConstants.FIELD_PATIENT_FIRST_NAME));
		body.put("patientLastName", fieldString(AirDrConstants.FIELD_PATIENT_LAST_NAME));
		body.put("patientPhone", fieldString(AirDrConstants.FIELD_PATIENT_PHONE));
		String birthday = fieldString(AirDrConstants.FIELD_PATIENT_BIRTHDAY);
		long birthdayTime = ParseUtils.parseLong(birthday, 0);
		body.put("patientBirthday", birthdayTime > 0 ? new SimpleDateFormat(AirDrConstants.DATE_FORMAT, Locale.US)
				.format(new java.util.Date(birthdayTime)) : birthday);
		FieldRadioButton gender = (FieldRadioButton) fields.getField(AirDrConstants.RADIO_GENDER);
		body.put("patientGender", gender.getSelectedValue() == 1 ? "F" : "M");
		body.put("careOf", fieldString(AirDrConstants.FIELD_CONTACT_NAME));
		body.put("address", fieldString(AirDrConstants.FIELD_ADDRESS));
		body.put("notes", fieldString(AirDrConstants.FIELD_NOTES));
		JSONArray photos = new JSONArray();
		for (int i = 1; i <= 5; i++) {
			String photo = fields.getCommonMultiField(AirDrConstants.FIELD_PHOTO, i).getString();
			if (!TextUtils.isEmpty(photo)) {
				photos.put(photo);
			}
		}
		body.put("photos", photos);
		return body;
	}

	private static String fieldString(String key) {
		return FieldManager.getInstance().getCommonField(key).getString();
	}

	/**
	 * Turns the card in the card fields into a payment token.
	 */
	public void getPaymentToken(PaymentTokenListener listener) {
		FieldManager fields = FieldManager.getInstance();
		String number = fields.getCommonField(FieldName.CARD_NUMBER).getString();
		FieldBase expirationField = fields.getField(FieldName.EXPIRATION);
		// getExpiration gives the current month when nothing is picked, so an empty field is missing
		Calendar expiration = expirationField instanceof FieldPicker && !((FieldPicker) expirationField).isEmpty()
				? ((FieldPicker) expirationField).getExpiration() : null;
		if (TextUtils.isEmpty(number) || expiration == null) {
			listener.onTokenError("missing card details");
			return;
		}
		Portal.getInstance().getPaymentToken(number,
				new Expiration(expiration.get(Calendar.MONTH) + 1, expiration.get(Calendar.YEAR)), listener);
	}

	// ===== booking wizard =====

	/**
	 * Chooses the doctor and the tab of the wizard. Returns true when the doctor has a clinic for
	 * that tab and the choice changed.
	 */
	public boolean selectTab(String doctorId, int tab) {
		boolean changed = !TextUtils.equals(doctorId, mSelectedDoctor) || tab != mActiveTab;
		mSelectedDoctor = doctorId;
		if (changed) {
			mUrgentClinic = null;
		}
		mActiveTab = tab;
		return changed && hasTabValue(tab);
	}

	/**
	 * Chooses the appointment's doctor, and the tab of its kind of visit.
	 */
	public void selectTab(Appointment appointment) {
		Data clinic = appointment.getClinicData();
		int tab = appointment.isUrgent() ? 2 : (clinic != null && AirDrUtils.isHomeVisit(clinic) ? 1 : 0);
		selectTab(appointment.getDoctorData().id, tab);
		if (tab == 2 && clinic != null) {
			mUrgentClinic = clinic.id;
		}
	}

	public int getActiveTab() {
		return mActiveTab;
	}

	public boolean hasTabValue(int tab) {
		return getTabClinic(tab) != null;
	}

	/**
	 * The id of the clinic of the active tab, or null.
	 */
	public String getSelectedClinic() {
		DoctorClinic clinic = getTabClinic(mActiveTab);
		return clinic != null ? clinic.getId() : null;
	}

	private DoctorClinic getTabClinic(int tab) {
		Data doctor = mSelectedDoctor != null && mModel != null ? mModel.getData(mSelectedDoctor) : null;
		if (doctor == null) {
			return null;
		}
		DoctorClinics clinics = new DoctorClinics(doctor);
		switch (tab) {
			case 0: return clinics.clinic;
			case 1: return clinics.home;
			case 2:
				DoctorClinic first = null;
				for (DoctorClinic item : clinics.list) {
					if (item.urgent) {
						if (item.getId().equals(mUrgentClinic)) {
							return item;
						}
						if (first == null) {
							first = item;
						}
					}
				}
				return first;
		}
		return null;
	}

	/**
	 * Chooses the clinic of an urgent visit; true when that changed the choice.
	 */
	public boolean setUrgentClinic(String clinicId) {
		if (TextUtils.equals(clinicId, mUrgentClinic)) {
			return false;
		}
		mUrgentClinic = clinicId;
		return true;
	}

	public boolean isUrgentClinic(String clinicId) {
		return mActiveTab == 2 && TextUtils.equals(clinicId, getSelectedClinic());
	}

	// ===== availability =====

	/**
	 * The hours of a clinic, read from its availability tag once and kept.
	 */
	private Availability getAvailability(String clinicId) {
		Availability availability = mAvailabilities.get(clinicId);
		if (availability == null) {
			Data clinic = mModel != null ? mModel.getData(clinicId) : null;
			String token = clinic != null ? clinic.getTagValue(AirDrConstants.TAG_AVAILABILITY) : null;
			availability = new Availability(token, this);
			mAvailabilities.put(clinicId, availability);
		}
		return availability;
	}

	public boolean checkAppointmentDay(String clinicId, int day) {
		return getAvailability(clinicId).checkAppointmentDay(day);
	}

	public boolean checkAppointmentTime(String clinicId, int day, int time) {
		return getAvailability(clinicId).checkAppointmentTime(day, time);
	}

	/**
	 * Whether the clinic has hours within the coming duration (seconds).
	 */
	public boolean checkAppointmentTime(String clinicId, int duration) {
		return getAvailability(clinicId).checkAppointmentTime(duration);
	}

	/**
	 * The clinic's hours as records: one per row (groups), or one per editable range.
	 */
	public List<Data> getAvailabilityList(String clinicId, boolean groups) {
		Availability availability = getAvailability(clinicId);
		List<Data> list = new ArrayList<Data>();
		if (groups) {
			for (AvailabilityGroupItem item : availability.groups) {
				list.add(item.data);
			}
		} else {
			for (AvailabilitySingleItem item : availability.items) {
				list.add(item.data);
			}
		}
		return list;
	}

	public AvailabilitySingleItem getAvailabilityItem(String itemId) {
		AvailabilityItem item = mAvailabilityItems.get(itemId);
		return item instanceof AvailabilitySingleItem ? (AvailabilitySingleItem) item : null;
	}

	private Availability findAvailabilityOfItem(String itemId) {
		AvailabilityItem item = mAvailabilityItems.get(itemId);
		if (item != null) {
			for (Availability availability : mAvailabilities.values()) {
				if (availability.items.contains(item)) {
					return availability;
				}
			}
		}
		return null;
	}

	public boolean removeAvailabilityItem(String itemId) {
		Availability availability = findAvailabilityOfItem(itemId);
		if (availability == null) {
			return false;
		}
		AvailabilityItem item = mAvailabilityItems.get(itemId);
		item.destroy();
		return availability.items.remove(item);
	}

	public boolean addNewAvailabilityItem(String clinicId) {
		return getAvailability(clinicId).addNewItem();
	}

	/**
	 * Drops the edits: the editable ranges are made again from the clinic's rows.
	 */
	public boolean resetChanges(String clinicId) {
		return getAvailability(clinicId).refreshItems();
	}

	/**
	 * Sends the edited hours of the clinic. False, with nothing sent, when a range is not valid or
	 * two ranges overlap; otherwise the listener hears the result.
	 */
	public boolean saveChanges(final String clinicId, final UpdateListener listener) {
		final Availability availability = getAvailability(clinicId);
		final String token = availability.convertItemsToToken();
		if (token == null) {
			return false;
		}
		try {
			JSONObject body = new JSONObject();
			Data clinic = mModel.getData(clinicId);
			body.put("clinicArticleId", clinic != null ? clinic.baseId : clinicId);
			body.put("availability", token);
			send("availability", body, new Callback() {
				@Override
				void onSuccess(JSONObject json) {
					Data clinic = mModel.getData(clinicId);
					if (clinic != null) {
						clinic.putTagValue(AirDrConstants.TAG_AVAILABILITY, token);
					}
					availability.update(token);
					listener.onFinished(true);
				}

				@Override
				void onError() {
					listener.onFinished(false);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void onItemCreated(AvailabilityItem item) {
		mAvailabilityItems.put(item.getId(), item);
		ExternalManagers.addExternalData(item.data);
	}

	@Override
	public void onItemDestroyed(AvailabilityItem item) {
		mAvailabilityItems.remove(item.getId());
		ExternalManagers.removeExternalData(item.data);
	}

	// ===== search and texts =====

	public AirDrSearch getSearch() {
		if (mSearch == null) {
			mSearch = new AirDrSearch(NewManager.getInstance().getContext());
		}
		return mSearch;
	}

	/**
	 * The title of the specialty whose collection is the given (lower-case) category, or null.
	 */
	public String getDoctorCategory(String category) {
		if (mModel == null) {
			return null;
		}
		for (Data specialty : mModel.getChildArticles(mModel.getArticleIdByBaseId("!Specialties"))) {
			if (specialty.collections.contains(category)) {
				return specialty.getTagValue(3);
			}
		}
		return null;
	}

	/**
	 * Shows the tip message with that id the first time only.
	 */
	public void showTip(String tipId) {
		SharedPreferences prefs = Preferences.getInstance().getTemplatePrefs();
		String shown = prefs.getString(KEY_TIPS, "");
		if (("," + shown + ",").contains("," + tipId + ",")) {
			return;
		}
		prefs.edit().putString(KEY_TIPS, shown.isEmpty() ? tipId : shown + "," + tipId).commit();
		if (getUI() != null) {
			getUI().openMessageBox(new AppMessage(AppMessage.TYPE_OK, tipId), null);
		}
	}

	// ===== server =====

	private abstract static class Callback {
		abstract void onSuccess(JSONObject json);
		abstract void onError();
	}

	private void sendAndRefresh(String method, JSONObject body, final UpdateListener listener) {
		send(method, body, new Callback() {
			@Override
			void onSuccess(JSONObject json) {
				refreshAppointments(false, listener);
			}

			@Override
			void onError() {
				listener.onFinished(false);
			}
		});
	}

	/**
	 * Posts the body, with the user's subscriber id and session id added, to the method's path.
	 * An answer that is not JSON, or that holds an "error", counts as an error.
	 */
	private void send(String method, JSONObject body, final Callback callback) {
		RequestPost request = new RequestPost(String.format(PATH, Config.getServicesURL(), method));
		try {
			body.put("subscriberId", Portal.getInstance().getSubscriberId());
			body.put("sid", FieldManager.getInstance().getCommonField(FieldName.SID).getString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.setBody(body.toString());
		request.addProperty("Content-Type", "application/json");
		new HttpClientTask(request).start(new HttpContentListener() {
			@Override
			public void onHttpTaskSuccess(String content) {
				if (callback == null) {
					return;
				}
				JSONObject json = null;
				try {
					json = new JSONObject(content);
				} catch (JSONException e) {
					LogSystem.e("AirDoctorManager: bad answer " + content);
				}
				if (json == null || json.has("error")) {
					callback.onError();
				} else {
					callback.onSuccess(json);
				}
			}

			@Override
			public void onHttpTaskFailure(int statusCode, String errorMessage) {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}
}
