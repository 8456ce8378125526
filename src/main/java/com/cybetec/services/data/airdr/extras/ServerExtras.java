package com.cybetec.services.data.airdr.extras;

import com.cybetec.util.parser.ParseUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The extras the server holds for an appointment: its "extras" array of {"notes", "amount"}.
 */
public class ServerExtras extends Extras {

	/**
	 * Null gives no extras; entries that are not objects are skipped.
	 */
	public ServerExtras(JSONArray json, String currency) {
		super(currency);
		for (int i = 0; json != null && i < json.length(); i++) {
			JSONObject extra = json.optJSONObject(i);
			if (extra != null) {
				addItem(ParseUtils.optString(extra, "notes"), ParseUtils.optString(extra, "amount"));
			}
		}
	}
}
