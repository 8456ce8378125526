/*
 * Holds one appointment read from a server JSON object and exposes its values to the data layer as
 * strings looked up by integer tag key. The constructor reads every field, derives day offsets
 * and, when the JSON has no time, picks a default day and time from the ranges. init() must then
 * run to assign the prefixed id, register an ExternalData wrapper with ExternalManagers and set up
 * the extras; destroyData() removes that registration. setData() supplies the doctor and clinic
 * Data that many tag lookups read, and selectDay, selectTime and selectDoctor record the user's
 * pending choices. Time checks compare against the current clock, with creationTime marking when
 * the JSON was read.
 */
package com.cybetec.services.data.airdr;

import android.text.TextUtils;

import com.cybetec.Config;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Picture;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.extras.AppointmentExtras;
import com.cybetec.services.data.airdr.extras.Extras;
import com.cybetec.services.data.airdr.extras.ServerExtras;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.services.data.airdr.utils.TimeRange;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointment {
	/**
	 * Prefix that turns an appointmentId into a store id, e.g. appointmentId 42 becomes
	 * "-1000000000-42"; isAppointment recognises ids by this prefix.
	 */
	private static final String ID_PREFIX = "-1000000000-";

	public final int appointmentId;
	public final int patientSubscriberId;
	public final int doctorSubscriberId;
	public final String doctorArticleId;
	public final String clinicArticleId;
	private final double clinicAmount;
	private final String clinicCurrency;
	public final int status;
	public final int appointmentType;
	/**
	 * Flags parsed from the "ranges" string; isOutOfHours reads indices 9 to 11, so the array
	 * needs at least 12 entries.
	 */
	public final boolean[] ranges;
	public final String notes;
	public final String doctorNotes;
	public final String patientFirstName;
	public final String patientLastName;
	public final String patientPhone;
	public final long patientBirthday;
	private final String patientGender;
	public final String address;
	public final String careOf;
	public final boolean paymentDetailsSaved;
	public final String paymentCardSuffix;
	/**
	 * Minutes remaining as sent by the server at creationTime; getRemainingTime deducts the
	 * minutes elapsed since then.
	 */
	public final int remainingTime;
	public final long date;
	public final Time time;
	public final String[] photos;
	public final int rating;
	public final String review;

	public final boolean isDoctor;
	/**
	 * Whole days between the appointment date and creationTime; getSelectedDayWithOffset adds it
	 * to the selected day.
	 */
	public final int dateOffset;
	/**
	 * Day offset used by passFilter to group appointments; it comes from the ranges while status
	 * is below 5 and equals dateOffset otherwise.
	 */
	public final int dateFixOffset;
	/**
	 * Moment of parsing, the reference point for dateOffset and for the elapsed-minute deduction
	 * in getRemainingTime.
	 */
	private final long creationTime = System.currentTimeMillis();
	/**
	 * Stays null until init() runs.
	 */
	String id;
	private Time mSelectedTime;
	/**
	 * -1 means no day chosen yet; isDateTimeSelected relies on this value.
	 */
	private int mSelectedDay = -1;
	private Data mDoctorData;
	private Data mClinicData;
	private Data mSelectedDoctor;
	private Data mSelectedClinic;

	/**
	 * Extras edited locally; getExtras uses them only while status is 9, and the server-sent
	 * extras for every other status.
	 */
	private final AppointmentExtras mLocalExtras;
	private final ServerExtras mServerExtras;
	ExternalData data;
	private String mInitDoctorId;

	public Appointment(JSONObject json, boolean isDoctor) throws JSONException {
		this.isDoctor = isDoctor;
		appointmentId = json.optInt("appointmentId");
		patientSubscriberId = json.optInt("patientSubscriberId");
		doctorSubscriberId = json.optInt("doctorSubscriberId");
		doctorArticleId = ParseUtils.optString(json, "doctorArticleId");
		clinicArticleId = ParseUtils.optString(json, "clinicArticleId");
		clinicAmount = json.optDouble("clinicAmount");
		clinicCurrency = ParseUtils.optString(json, "clinicCurrency");
		status = json.optInt("status");
		appointmentType = json.optInt("appointmentType");
		ranges = AirDrUtils.parseRanges(ParseUtils.optString(json, "ranges"));
		notes = ParseUtils.optString(json, "notes");
		doctorNotes = ParseUtils.optString(json, "doctorNotes");
		patientFirstName = ParseUtils.optString(json, "patientFirstName");
		patientLastName = ParseUtils.optString(json, "patientLastName");
		patientPhone = ParseUtils.optString(json, "patientPhone");
		patientBirthday = DateUtils.parseDate(AirDrConstants.DATE_FORMAT, ParseUtils.optString(json, "patientBirthday"));
		patientGender = ParseUtils.optString(json, "patientGender");
		address = ParseUtils.optString(json, "address");
		careOf = ParseUtils.optString(json, "careOf");
		paymentDetailsSaved = json.optBoolean("paymentDetailsSaved");
		paymentCardSuffix = ParseUtils.optString(json, "paymentCardSuffix");
		remainingTime = json.optInt("remainingTime");
		date = DateUtils.parseDate(AirDrConstants.DATE_FORMAT, ParseUtils.optString(json, "date"));
		dateOffset = DateUtils.daysBetween(new Date(date), new Date(creationTime));
		if (status < 5) {
			dateFixOffset = AirDrUtils.getDayOffsetFromRanges(ranges);
		} else {
			dateFixOffset = dateOffset;
		}
		String timeStr = ParseUtils.optString(json, "time");
		// A missing time leaves time null, and a default day and time are chosen instead; this
		// runs after appointmentType and ranges are assigned because selectFirstDayTime reads
		// both.
		time = (timeStr != null) ? new Time(timeStr) : null;
		if (time == null) {
			selectFirstDayTime();
		}

		JSONArray photosArray = json.optJSONArray("photos");
		// A missing photos array becomes an empty array, so getPicture and getPicturesCount never
		// meet null.
		if (photosArray == null) {
			photos = new String[0];
		} else {
			photos = new String[photosArray.length()];
			for (int i = 0; i < photos.length; ++i) {
				photos[i] = ParseUtils.optString(photosArray, i);
			}
		}

		rating = json.optInt("rating");
		review = ParseUtils.optString(json, "review");

		mLocalExtras = new AppointmentExtras();
		mServerExtras = new ServerExtras(json.optJSONArray("extras"), clinicCurrency);
	}

	public static String getArticleId(int id) {
		return ID_PREFIX + id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Must run before getId or getData return anything; the registered wrapper calls back into
	 * getDataTagValue on every lookup, so tag values follow the current selection and
	 * doctor/clinic data.
	 */
	void init() {
		id = getArticleId(appointmentId);

		data = new ExternalData(id) {
			@Override
			protected String getExternalTagData(int tagKey) {
				return Appointment.this.getDataTagValue(tagKey);
			}
		};
		ExternalManagers.addExternalData(data);

		getExtras().init(id);
	}

	/**
	 * Reverses init(): unregisters the same wrapper object and releases the extras picked by the
	 * current status.
	 */
	void destroyData() {
		ExternalManagers.removeExternalData(data);

		getExtras().destroyData();
	}

	/**
	 * Returns null for unknown keys and for keys whose doctor or clinic Data has not been set by
	 * setData. Some keys forward to a different tag of that Data, e.g. key 10 returns the doctor's
	 * tag 3 and key 1019 returns tag 3 of the selected doctor.
	 */
	public String getDataTagValue(int tagKey) {
		switch (tagKey) {
			case 1:
				return patientFirstName + ' ' + patientLastName;
			case 2:
				return AirDrUtils.getDayTitle(mSelectedDay, true);
			case 3:
				return (mClinicData == null) ? null : mClinicData.getTagValue(3);
			case 4:
				return (mDoctorData == null) ? null : mDoctorData.getTagValue(4);
			case 5:
				return (mDoctorData == null) ? null : mDoctorData.getTagValue(5);
			case 10:
				return (mDoctorData == null) ? null: mDoctorData.getTagValue(3);
			// Clinics whose collections contain "c" give their own tag 4, others the appointment's
			// address; with no clinic data the break leads to the final null.
			case 9:
				if (mClinicData != null) {
					return mClinicData.collections.contains("c") ?
							mClinicData.getTagValue(4) : address;
				}
				break;
			case 12:
				return notes;
			case 13:
				// Flag keys return "1" when true and null when false.
				return isPatientMale() ? "1" : null;
			case 14:
				return getPatientAge();
			case 15:
				// The doctor side sees the patient's phone; the patient side sees the clinic's tag
				// 2.
				return isDoctor ? patientPhone :
						((mClinicData == null) ? null : mClinicData.getTagValue(2));
			case 18:
				return (mSelectedTime == null) ? null : mSelectedTime.toString();
			case 1009:
				return getTimeString();
			case 1003:
				return String.valueOf(getRemainingTime());
			case 17:
				return String.valueOf(clinicAmount);
			case 21:
				// The amount is given only when at least one extra exists; which extras are
				// counted depends on status.
				return getExtras().getCount() > 0 ? String.valueOf(getExtras().getAmount()) : null;
			case 26:
				return String.valueOf(status);
			case 27:
				return doctorNotes;
			case 30:
				return (mClinicData == null) ? null : mClinicData.getTagValue(30);
			case 1015:
				return isUrgent() ? "1" : null;
			case 33:
				return clinicCurrency;
			case 1005:
				return getPictureToken(0);
			case 1006:
				return getPictureToken(1);
			case 1007:
				return getPictureToken(2);
			case 1008:
				return getPictureToken(3);
			case 1012:
				return careOf;
			case 1019:
				return (mSelectedDoctor == null) ? null : mSelectedDoctor.getTagValue(3);
			case 1023:
				return isLate() ? "1" : null;
			case 1027:
				return mClinicData == null ? null : mClinicData.getTagValue(12);
		}
		return null;
	}

	public boolean isPatientMale() {
		return "M".equalsIgnoreCase(patientGender);
	}

	/**
	 * Integer division drops partial minutes, e.g. remainingTime 30 after 12.5 minutes gives 30 -
	 * 12 = 18; the result never goes below 0.
	 */
	private int getRemainingTime() {
		int newRemainingTime = remainingTime -
				(int)((System.currentTimeMillis() - creationTime) / 60000L);
		return Math.max(newRemainingTime, 0);
	}

	/**
	 * doctorData must be non-null because its id is read. Also resets the selected doctor and
	 * clinic to these values, which undoes any earlier selectDoctor call.
	 */
	void setData(Data doctorData, Data clinicData) {
		mDoctorData = doctorData;
		mClinicData = clinicData;
		mSelectedDoctor = mDoctorData;
		mInitDoctorId = mDoctorData.id;
		mSelectedClinic = mClinicData;
	}

	public boolean isUrgent() {
		return appointmentType == 1;
	}

	public boolean isOutOfHours(int from) {
		// from is clamped to 0..2, so -3 reads ranges[9] and 5 reads ranges[11].
		from = Math.max(from, 0);
		from = Math.min(from, 2);
		return ranges[9 + from];
	}

	public Data getClinicData() {
		return mClinicData;
	}

	public Data getDoctorData() {
		return mDoctorData;
	}

	public void selectDay(int day) {
		mSelectedDay = day;
	}

	public int getSelectedDay() {
		return mSelectedDay;
	}

	/**
	 * Selected day shifted by the offset between the appointment date and now.
	 */
	public int getSelectedDayWithOffset() {
		return mSelectedDay + dateOffset;
	}

	public void selectTime(Time time) {
		mSelectedTime = time;
	}

	public Time getSelectedTime() {
		return mSelectedTime;
	}

	/**
	 * A fixed time is formatted as a full date and time; without one, urgent appointments show the
	 * urgent title and others a text built from the ranges and dateOffset.
	 */
	private String getTimeString() {
		if (time != null) return DeviceUtils.sDateTimeFormat.format(getDateTime());

		if (isUrgent()) return AirDrConstants.TITLE_URGENT;
		return AirDrUtils.formatAppointmentTime(ranges, dateOffset);
	}

	/**
	 * Combines the day of date with the fixed time; time must be non-null, which checkRateTime,
	 * isVisitCancellationAvailable and availableConfirmVisit assume, while isLate checks it first.
	 */
	private Date getDateTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		time.setToCalendar(calendar);
		return calendar.getTime();
	}

	public String getPictureToken(int ind) {
		String url = getPictureUrl(ind);
		return (url == null) ? null : Picture.createToken(url);
	}

	public String getPictureUrl(int ind) {
		String picture = getPicture(ind);
		// Joins the services base URL and the stored photo path with '/'.
		return (picture == null) ? null : Config.getServicesURL() + '/' + picture;
	}

	public String getPicture(int ind) {
		// Indices at or past the photo count give null.
		return  ind < getPicturesCount() ? photos[ind] : null;
	}

	public int getPicturesCount() {
		return photos.length;
	}

	public boolean isActive() {
		// Statuses 1, 5 and 9 are active for both sides; status 13 counts only on the patient
		// side, while still inside the rating window and not yet rated.
		return  status == 1 ||
				status == 5 ||
				status == 9 ||
				!isDoctor && status == 13 && checkRateTime() && rating == 0;
	}

	private boolean checkRateTime() {
		// Seconds elapsed since the visit time, negative before the visit; the int cast keeps
		// whole seconds.
		int timeShift = (int)((System.currentTimeMillis() - getDateTime().getTime()) / 1000L);
		return timeShift < AirDrConstants.PARAM_RATE_US_RETENTION;
	}

	private boolean isLate() {
		long now = System.currentTimeMillis();
		return time != null && getDateTime().getTime() < now;
	}

	public boolean isVisitCancellationAvailable() {
		long now = System.currentTimeMillis();
		// Positive while the visit is ahead, e.g. a visit two hours away gives 7200, which must
		// exceed the cancellation parameter.
		int secondsBefore = (int) ((getDateTime().getTime() - now) / 1000L);
		return secondsBefore > AirDrConstants.PARAM_APPOINTMENT_CANCELLATION;
	}

	/**
	 * Type 0 passes all, 1 active appointments on past days, 2 active urgent ones or today's, 3
	 * active non-urgent tomorrow, 4 active non-urgent two or more days ahead, 5 inactive ones;
	 * other types pass none. An active urgent appointment with dateFixOffset 1 passes type 2, not
	 * 3.
	 */
	public boolean passFilter(int type) {
		switch (type) {
			case 0:
				return true;
			case 1:
				return isActive() && dateFixOffset < 0;
			case 2:
				return isActive() && dateFixOffset >= 0 && (isUrgent() || dateFixOffset == 0);
			case 3:
				return isActive() && dateFixOffset == 1 && !isUrgent();
			case 4:
				return isActive() && dateFixOffset >= 2 && !isUrgent();
			case 5:
				return !isActive();
			default:
				return false;
		}
	}

	public boolean isDateTimeSelected() {
		return (mSelectedDay != -1 && mSelectedTime != null);
	}

	public boolean isSelectedDateTimeValid() {
		// Only a day that lands on today is checked against the clock, and then mSelectedTime must
		// be non-null.
		if (getSelectedDayWithOffset() == 0) {
			Time now = new Time();
			now.toNow();
			if (mSelectedTime.before(now)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Urgent appointments get today and the next hour. Otherwise the earliest set range that is
	 * not out of hours gives the day and the start of its time range; with no such range, today
	 * and the next hour are used.
	 */
	private void selectFirstDayTime() {
		if (isUrgent()) {
			mSelectedDay = 0;
			selectNowTime();
		} else {
			int res = -1;
			for (int i = 0; i < ranges.length; i++) {
				if (!ranges[i]) continue;
				if (res == -1 || AirDrUtils.isDayTimeRangeBefore(i, res)) {
					if (!AirDrUtils.isRangeIndexOutOfHours(i))
						res = i;
				}
			}
			if (res != -1) {
				mSelectedDay = AirDrUtils.getDayByRange(res);
				int timeConst = AirDrUtils.getTimeByRange(res);
				TimeRange timeRange = AirDrUtils.getTimeRangeByConst(timeConst);
				mSelectedTime = timeRange.from;
				// For today, a start already past is replaced by the next hour.
				if (mSelectedDay == 0) {
					Time now = new Time();
					now.toNow();
					if (timeRange.isValid()) {
						if (mSelectedTime.before(now)) selectNowTime();
					} else {
						// Midnight fix.
						TimeRange t1 = new TimeRange(timeRange);
						t1.to = new Time(23, 59);
						TimeRange t2 = new TimeRange(timeRange);
						t2.from = new Time(0, 0);
						if (t1.contains(now) || t2.contains(now)) {
							selectNowTime();
						}
					}
				}
			} else {
				mSelectedDay = 0;
				selectNowTime();
			}
		}
	}

	private void selectNowTime() {
		// Picks the next full hour, e.g. 14:37 gives 15:00; from 23:00 on it caps at 23:55 so the
		// time stays on the same day.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour >= 23) {
			mSelectedTime = new Time(23, 55);
		} else{
			mSelectedTime = new Time(hour + 1, 0);
		}
	}

	public String getClinicArticleId() {
		return mClinicData != null ? mClinicData.id : null;
	}

	public String getDoctorArticleId() {
		return (mDoctorData != null) ? mDoctorData.id : null;
	}

	@Override
	public String toString() {
		return String.valueOf(appointmentId);
	}

	public AppointmentExtras getLocalExtras() {
		return mLocalExtras;
	}

	public List<Data> getExtrasList() {
		Extras extras = getExtras();
		return extras.getDataList();
	}

	public Data getData() {
		return data;
	}

	private Extras getExtras() {
		return status == 9 ? mLocalExtras : mServerExtras;
	}

	public void selectDoctor(Data doctorData, Data clinicData) {
		mSelectedDoctor = doctorData;
		mSelectedClinic = clinicData;
	}

	public String getSelectedDoctorArticle() {
		return mSelectedDoctor != null ? mSelectedDoctor.baseId : null;
	}

	public String getSelectedClinicArticle() {
		return mSelectedClinic != null ? mSelectedClinic.baseId : null;
	}

	public boolean isDoctorChanged() {
		// Compares the selected doctor's baseId with the doctorArticleId from the JSON;
		// TextUtils.equals treats two nulls as equal, so no selection and no id counts as
		// unchanged.
		return !TextUtils.equals(getSelectedDoctorArticle(),doctorArticleId);
	}

	public boolean isClinicChanged() {
		return !TextUtils.equals(getSelectedClinicArticle(),clinicArticleId);
	}

	public boolean checkSelectedDoctor() {
		return mSelectedDoctor != null && mSelectedClinic != null;
	}

	/**
	 * Returns "years.months". Years use day-of-year to tell whether the birthday has passed;
	 * months wrap by 12 and drop by one if the day of month has not been reached. E.g. birth month
	 * index 2 day 20, today month 0 day 10, 24 calendar years apart: age 23, months -2 + 12 = 10,
	 * day difference -10 lowers it to 9, giving "23.9".
	 */
	private String getPatientAge() {
		Calendar dob = Calendar.getInstance();
		dob.setTimeInMillis(patientBirthday);
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
		if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		int months = today.get(Calendar.MONTH) - dob.get(Calendar.MONTH);
		if (months < 0 || months == 0 && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) months += 12;
		int days = today.get(Calendar.DAY_OF_MONTH) - dob.get(Calendar.DAY_OF_MONTH);
		if (days < 0) months--;
		return  age + "." + months;
	}

	// "Confirm visit" is available within one hour before the visit
	public boolean availableConfirmVisit() {
		// The difference is negative once the visit time has passed, so this also stays true after
		// the visit.
		return getDateTime().getTime() - System.currentTimeMillis() < 3600000L;
	}

	public static boolean isAppointment(String storeId) {
		// Matches only ids built by getArticleId; null gives false.
		return storeId != null && storeId.startsWith(ID_PREFIX);
	}
}
