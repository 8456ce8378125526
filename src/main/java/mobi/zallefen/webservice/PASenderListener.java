package mobi.zallefen.webservice;

import org.json.JSONObject;

/**
 * Receives the answer of a web service call: the HTTP status (-1 when no answer came), a message
 * and the JSON body (null when there is none).
 */
public interface PASenderListener {

    void response(int responseCode, String message, JSONObject jsonBody);
}
