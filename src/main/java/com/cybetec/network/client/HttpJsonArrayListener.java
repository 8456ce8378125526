package com.cybetec.network.client;

import org.json.JSONArray;

/**
 * Receives the reply body as a JSON array.
 */
public interface HttpJsonArrayListener extends HttpTaskListener {
    void onHttpTaskSuccess(JSONArray json);
}
