package com.cybetec.network.client;

import org.w3c.dom.Document;

/**
 * Turns an XML reply into the result; runs on the worker thread.
 */
public interface HttpXmlParseInterface<T> {
    T parseXml(Document document) throws Exception;
}
