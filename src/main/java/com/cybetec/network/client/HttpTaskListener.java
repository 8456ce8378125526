package com.cybetec.network.client;

/**
 * Result of an HttpClientTask; the sub-interfaces receive the reply in the form they want.
 */
public interface HttpTaskListener {
    /**
     * The request failed: the HTTP code (-1 when none was read) and the error text or reply body.
     */
    void onHttpTaskFailure(int httpStatus, String errorContent);
}
