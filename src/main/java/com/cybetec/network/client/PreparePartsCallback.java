package com.cybetec.network.client;

import com.cybetec.network.client.part.Part;

import java.util.List;

/**
 * Makes the multipart parts of a request on the worker thread, just before it is sent.
 */
public interface PreparePartsCallback {
    List<Part> prepareParts();
}
