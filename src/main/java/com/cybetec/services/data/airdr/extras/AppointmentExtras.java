package com.cybetec.services.data.airdr.extras;

import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.parser.ParseUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extras the doctor adds while confirming a visit: empty records the doctor fills in.
 */
public class AppointmentExtras extends Extras {

	public AppointmentExtras() {
		super(null);
	}

	public void add() {
		addItem(null, null);
	}

	/**
	 * Drops the record with that id; an unknown id changes nothing.
	 */
	public void remove(String id) {
		for (Iterator<ExternalData> it = mItems.iterator(); it.hasNext();) {
			ExternalData item = it.next();
			if (item.id.equals(id)) {
				it.remove();
				ExternalManagers.removeExternalData(item);
			}
		}
	}

	/**
	 * Every record needs notes and an amount above 0; the result tells which of the two is
	 * missing somewhere.
	 */
	public ValidationItem validate() {
		boolean notes = true;
		boolean amount = true;
		for (ExternalData item : mItems) {
			String text = item.getTagValue(12);
			if (text == null || text.trim().isEmpty()) {
				notes = false;
			}
			if (ParseUtils.parseFloat(item.getTagValue(17), 0) <= 0) {
				amount = false;
			}
		}
		return new ValidationItem(notes, amount);
	}

	/**
	 * The extras as the server takes them: [{"notes", "amount"}].
	 */
	public JSONArray toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (ExternalData item : mItems) {
			JSONObject extra = new JSONObject();
			extra.put("notes", item.getTagValue(12));
			extra.put("amount", ParseUtils.parseFloat(item.getTagValue(17), 0));
			array.put(extra);
		}
		return array;
	}
}
