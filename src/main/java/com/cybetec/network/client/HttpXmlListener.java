package com.cybetec.network.client;

/**
 * Receives what the parser made of an XML reply, or null when the request or parsing failed.
 */
public interface HttpXmlListener<T> {
    void onFinished(T result);
}
