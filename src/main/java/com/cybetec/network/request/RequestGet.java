package com.cybetec.network.request;

import java.util.List;

/**
 * GET request: every parameter goes into the URL.
 */
public class RequestGet extends RequestAbstract {

    public RequestGet(String url) {
        super(url);
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public void addParam(String name, String value, boolean encoding) {
        addUrlParam(name, value, encoding);
    }

    @Override
    public void addParam(String name, int value) {
        addUrlParam(name, value);
    }

    /**
     * A list as one parameter, its items joined by an encoded ';'.
     */
    public void addParam(String name, List<String> value) {
        addUrlParam(name, value);
    }
}
