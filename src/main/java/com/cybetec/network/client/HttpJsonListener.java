package com.cybetec.network.client;

import org.json.JSONObject;

/**
 * Receives the reply body as a JSON object.
 */
public interface HttpJsonListener extends HttpTaskListener {
    void onHttpTaskSuccess(JSONObject json);
}
