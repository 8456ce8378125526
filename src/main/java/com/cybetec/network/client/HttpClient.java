/*
 * Extends the base client so a request can carry a body. When parts are set, it streams a
 * multipart/form-data body: the request params go first as form parts, then the given parts.
 * Otherwise a POST sends either the params joined as key=value pairs or the raw request body, and
 * other methods send nothing. The response is left to the caller of execute. destroy also destroys
 * each part passed to setParts.
 */
package com.cybetec.network.client;

import android.os.Bundle;

import com.cybetec.network.HttpBaseClient;
import com.cybetec.network.client.part.FormPart;
import com.cybetec.network.client.part.Part;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.util.LogSystem;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Class for handling http requests
 */
public class HttpClient extends HttpBaseClient {

	private List<Part> mParts;
	
	private static final String UTF8 = "UTF-8";

	/**
	 * Set parts for send it in post request like multipart
	 */
	public void setParts(List<Part> parts) {
	    mParts = parts;
	}

	@Override
	public HttpURLConnection execute(RequestAbstract request) throws Exception {
		HttpURLConnection connection = super.execute(request);

        String uri = request.getURL();
        LogSystem.d(LogSystem.Tag.NETWORK, "Send request " + uri + ", " + request.getParams()
                + ", " + request.getBody());

		// Parts take precedence over the request method; a null or empty list falls through to the
		// POST branch.
		if (mParts != null && mParts.size() > 0) {
		    connection.setUseCaches(false);
	        connection.setDoOutput(true);
	        connection.setDoInput(true);
	        // The same ***** boundary is written in the closing --*****-- line below.
	        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
	        connection.setRequestProperty("User-Agent", "CodeJava Agent");
	        
	        OutputStream outputStream = connection.getOutputStream();
	        // The writer and the raw stream both feed outputStream, and each part gets both so it
	        // can write text or bytes; autoflush is on.
	        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, UTF8), true);
	        
	        Bundle params = request.getParams(); 
            if (params != null) {
                for (String key : params.keySet()) {
                    String value = params.getString(key);
                    // Each param becomes a FormPart, written before the custom parts.
                    Part part = new FormPart(key, value);
                    part.write(outputStream, writer);
                }
            }
	        
	        for (Part part : mParts) {
	            part.write(outputStream, writer);
	        }
	
	        // The final CRLF is flushed before the terminator, and close flushes the terminator
	        // and closes the body stream.
	        writer.append("\r\n").flush();
	        writer.append("--*****--").append("\r\n");
	        writer.close();
		} else if (request.getMethod().equals(POST)) {
		    // When both are present, params win over the raw body.
		    if (request.getParams() != null) {
	            String query = getQuery(request.getParams());
	            addPostBody(connection, query);
	        } else if (request.getBody() != null) {
	            addPostBody(connection, request.getBody());
	        }
		}
		return connection;
	}

	/**
	 * setDoOutput must come before getOutputStream; closing the writer and stream ends the body
	 * before the response is read.
	 */
	private void addPostBody(HttpURLConnection connection, String query) throws Exception {
        connection.setDoInput(true);
        connection.setDoOutput(true);
        
        OutputStream os = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, UTF8));
        writer.write(query);
        writer.flush();
        writer.close();
        os.flush();
        os.close();
	}

	/**
	 * Keys and values are appended as they are, in keySet order; {a=1, b=2} gives a=1&b=2. A null
	 * value still adds its separator but no pair, so {a=null, b=2} gives &b=2.
	 */
	private String getQuery(Bundle params) throws UnsupportedEncodingException {
	    StringBuilder result = new StringBuilder();
        boolean first = true;

        for (String key : params.keySet()) {
        	if (first) {
        		first = false;
        	} else {
        		result.append("&");
        	}
	        String value = params.getString(key);
	        if (value != null) {
	            result.append(key).append("=").append(value);
	        }
	    }
	    return result.toString();
	}

    @Override
	public void destroy() {
    	super.destroy();
    	// Parts are released here as well as the connection, so a parts list cannot be reused
    	// after destroy.
    	if (mParts != null) {
	        for (Part part : mParts) {
	            part.destroy();
	        }
    	}
	}
}
