package com.cybetec.network.client;

/**
 * Told only whether the request succeeded (HTTP 200); the body is not read.
 */
public interface HttpStatusListener extends HttpTaskListener {
    void onHttpTaskSuccess();
}
