/*
 * Wraps one message record read from JSON, keeping its appointment id, a formatted timestamp and
 * the message and error texts, and returns the texts by numeric tag.
 */
package com.cybetec.services.data.airdr.message;

import com.cybetec.model.data.ExternalData;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.Date;

import org.json.JSONObject;

public class MessageData extends ExternalData {
	public final int appointmentId;
	private final String timeString;
	private final String message;
	private final String errorMessage;

	public MessageData(String id, JSONObject json) {
		super(id);
		this.appointmentId = json.optInt("appointmentId", 0);
		// A missing timestamp falls back to 0 milliseconds, so it still formats to a date string.
		this.timeString = DeviceUtils.sDateTimeFormat.format(new Date(json.optLong("timestamp", 0)));
		this.message = ParseUtils.optString(json, "message");
		this.errorMessage = ParseUtils.optString(json, "errorMessage");
	}

	@Override
	public String getExternalTagData(int tag) {
		switch (tag) {
		case 8: return timeString;
		case 19: return message;
		case 20: return errorMessage;
		default: break;
		}

		return null;
	}
}
