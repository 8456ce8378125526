package com.cybetec.network.request;

import android.os.Bundle;

import com.cybetec.util.uri.UriUtils;

import java.util.List;

/**
 * Abstract class for network requests.
 */
public abstract class RequestAbstract {

    private String mURL;
    private StringBuffer mUrlParamsBuffer;
    /**
     * Appended after the parameters exactly as given, with no encoding or separator added.
     */
    private String mUrlParamsSuffix;
    private Bundle mProperties;

    /**
     * Get URL
     * @return URL
     */
    public String getURL() {

        // Get URL with params appended.
        // No buffer and no suffix == no params
        if (mUrlParamsBuffer == null && mUrlParamsSuffix == null) {
            // With no parameters and no suffix the URL is returned unchanged, with no trailing
            // "?".
            return mURL;
        }
        // Parameters are joined as URL + "?" + buffer + suffix, e.g. addUrlParam("a", "1"),
        // addUrlParam("b", 2) and setSuffix("&x") give "url?a=1&b=2&x". A suffix alone still adds
        // the "?".
        StringBuilder sb = new StringBuilder(mURL);
        sb.append("?");
        if (mUrlParamsBuffer != null) {
            sb.append(mUrlParamsBuffer);
        }
        if (mUrlParamsSuffix != null) {
            sb.append(mUrlParamsSuffix);
        }
        return sb.toString();
    }

    /**
     * Get method (GET, POST, etc.)
     * @return method string
     */
    public abstract String getMethod();

    /**
     * Get parameters bundle
     * @return parameter bundle
     */
    public Bundle getParams() {
        return null;
    }

    /**
     * Get body string
     * @return body
     */
    public String getBody() {
        return null;
    }

    /**
     * Add string parameter, encoding it by default
     * @param name name of parameter
     * @param value value of parameter
     */
    public void addParam(String name, String value) {
        addParam(name, value, true);
    }

    /**
     * Add string parameter
     * @param name name of parameter
     * @param value value of parameter
     * @param encoding whether or not the value should be encoded
     */
    public abstract void addParam(String name, String value, boolean encoding);

    /**
     * Add integer parameter
     * @param name name of parameter
     * @param value value of parameter
     */
    public abstract void addParam(String name, int value);

    /**
     * Add string property
     * @param name name of property
     * @param value value of property
     */
    public void addProperty(String name, String value) {
        // Created lazily, so getProperties() returns null until the first property is added.
        // Reusing a name overwrites the earlier value.
        if (mProperties == null) {
            mProperties = new Bundle();
        }
        mProperties.putString(name, value);
    }

    /**
     * Get property bundle
     * @return property bundle
     */
    public Bundle getProperties() {
        return mProperties;
    }

    /**
     * Get description of request
     * @return description
     */
    @Override
    public String toString() {
        // getParams() and getBody() default to null, which prints as "null".
        return getMethod() + ": " + getURL() + " " + getParams() + ", Body = " + getBody();
    }

    /**
     * Constructor
     * @param url URL
     */
    public RequestAbstract(String url) {
        mURL = url;
    }

    /**
     * Create buffer for URL parameters if it doesn't exist yet and append '&' if
     * necessary.
     */
    private void checkBuffer() {
        // The first parameter creates the buffer with no separator and each later one is preceded
        // by "&", so the query keeps call order. Call this before appending the name.
        if (mUrlParamsBuffer == null) {
            mUrlParamsBuffer = new StringBuffer();
        }
        else {
            mUrlParamsBuffer.append("&");
        }
    }

    /**
     * Append string parameter to URL, encoding it by default
     * @param name name of parameter
     * @param value value of parameter
     */
    public void addUrlParam(String name, String value) {
        addUrlParam(name, value, true);
    }

    /**
     * Append string parameter to URL
     * @param name name of parameter
     * @param value value of parameter
     * @param encoding whether or not the value should be encoded
     */
    public void addUrlParam(String name, String value, boolean encoding) {
        checkBuffer();
        if (encoding) {
            value = UriUtils.encodeURLComponent(value);
        }
        // Only the value may be encoded; the name is appended as given. A null value becomes
        // "name=".
        mUrlParamsBuffer.append(name).append("=").append(value == null ? "" : value);
    }

    /**
     * Append integer parameter to URL
     * @param name name of parameter
     * @param value value of parameter
     */
    public void addUrlParam(String name, int value) {
        checkBuffer();
        mUrlParamsBuffer.append(name).append("=").append(value);
    }

    /**
     * Append long parameter to URL
     * @param name name of parameter
     * @param value value of parameter
     */
    public void addUrlParam(String name, long value) {
        checkBuffer();
        mUrlParamsBuffer.append(name).append("=").append(value);
    }

    /**
     * Append double parameter to URL
     * @param name name of parameter
     * @param value value of parameter
     */
    public void addUrlParam(String name, double value) {
        checkBuffer();
        mUrlParamsBuffer.append(name).append("=").append(value);
    }

    /**
     * Append list of string values to URL as a single parameter
     * @param name name of parameter
     * @param value value of parameter
     */
    public void addUrlParam(String name, List<String> value) {
        checkBuffer();
        mUrlParamsBuffer.append(name).append("=");
        // Each item is encoded on its own and the ";" separator is encoded too, so the separator
        // never reaches the server raw. An empty list yields "name=".
        for (int i = 0; i < value.size(); i++) {
            if (i!=0){
                mUrlParamsBuffer.append(UriUtils.encodeURLComponent(";"));
            }
        	mUrlParamsBuffer.append(UriUtils.encodeURLComponent(value.get(i))); 
        }
    }

    /**
     * Set a suffix for any URL parameters that were appended
     * @param suffix suffix appended after the URL parameters
     */
    public void setSuffix(String suffix) {
        mUrlParamsSuffix = suffix;
    }
}
