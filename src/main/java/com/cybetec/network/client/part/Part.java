package com.cybetec.network.client.part;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * One part of a multipart/form-data body (boundary "*****", as HttpClient closes it).
 */
public abstract class Part {

    protected static final String BOUNDARY = "*****";
    protected static final String LINE_FEED = "\r\n";

    /**
     * Writes the part: headers through the writer, binary content straight to the stream.
     */
    public abstract void write(OutputStream outputStream, PrintWriter writer) throws IOException;

    /** Frees what the part holds (temporary files). */
    public void destroy() {
    }
}
