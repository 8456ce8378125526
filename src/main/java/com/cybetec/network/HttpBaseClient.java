/*
 * Opens an HttpURLConnection for a RequestAbstract. It adds Basic auth when both credentials are
 * set, copies the request's Bundle properties as headers, and applies the connect timeout and
 * method. The connection is returned without writing a body or reading a response, so subclasses
 * and callers finish it. The last connection is kept so destroy can disconnect it. destroy clears
 * it, so a second call does nothing.
 */
package com.cybetec.network;

import android.os.Bundle;
import android.util.Base64;

import com.cybetec.network.request.RequestAbstract;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base Http client class 
 */
public class HttpBaseClient {

	/**
	 * Get string value
	 */
	public static final String GET = "GET";
	
	/**
	 * Post string value
	 */
	public static final String POST = "POST";
	
	/**
	 * Connect timeout in milliseconds, 10000 unless setTimeout changes it; execute sets no read
	 * timeout.
	 */
	private int mConnectionTimeout = 10000;

	private HttpURLConnection mConnection;
	private String mUser;
    private String mPassword;

    /**
     * Set credentials for request
     */
    public void setCredentials(String user, String password) {
        mUser = user;
        mPassword = password;
    }
    
    /**
     * Set connection timeout
     */
    public void setTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }
    
    /**
     * Executing request. Standard execute url, set credentials and properties.
     * You may achieve HttpURLConnection object by this.
     */
    public HttpURLConnection execute(RequestAbstract request) throws Exception {
    	String uri = request.getURL();
        URL url = new URL(uri);
        // Each call replaces the stored connection, so destroy only disconnects the most recent
        // one.
        mConnection = (HttpURLConnection)url.openConnection();
        
        // Auth is added only when both values are non-null; for example user a and password b give
        // the header value "Basic YTpi".
        if (mUser != null && mPassword != null) {
        	String authTxt = mUser + ":" + mPassword;
        	// NO_WRAP keeps the encoded text on one line, since a header value cannot hold line
        	// breaks; getBytes uses the platform default charset.
        	String encoded = Base64.encodeToString(authTxt.getBytes(), Base64.NO_WRAP);
        	mConnection.setRequestProperty("Authorization", "Basic " + encoded);
        }
        
        // set request properties
        Bundle properties = request.getProperties(); 
        if (properties != null) {
        	for (String key : properties.keySet()) {
        		String value = properties.getString(key);
        		mConnection.setRequestProperty(key, value);
        	}
        }
        
        // Timeout and method must be set before the connection connects, which happens only after
        // this returns, when a body is written or the response is read.
        mConnection.setConnectTimeout(mConnectionTimeout);
        mConnection.setRequestMethod(request.getMethod());
        return mConnection;
    }
    
    /**
     * Destroy request 
     */
    public void destroy() {
    	if (mConnection != null) {
    		mConnection.disconnect();
    		mConnection = null;
    	}
    }
}
