package com.cybetec.network.client;

/**
 * Receives the reply body as text.
 */
public interface HttpContentListener extends HttpTaskListener {
    void onHttpTaskSuccess(String content);
}
