/*
 * Writes one text field as a multipart/form-data part; the final flush moves it to the stream
 * before a later part writes raw bytes there.
 */
package com.cybetec.network.client.part;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A text field of a form.
 */
public class FormPart extends Part {

    private final String mName;
    private final String mValue;

    public FormPart(String name, String value) {
        mName = name;
        mValue = value;
    }

    @Override
    public void write(OutputStream outputStream, PrintWriter writer) {
        writer.append("--" + BOUNDARY).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + mName + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=UTF-8").append(LINE_FEED);
        writer.append(LINE_FEED);
        // A null value is sent as an empty field, not as the text null.
        writer.append(mValue == null ? "" : mValue).append(LINE_FEED);
        writer.flush();
    }
}
