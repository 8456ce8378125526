package com.cybetec.network.request;

import android.os.Bundle;

import com.cybetec.util.uri.UriUtils;

/**
 * POST request: parameters are sent as a form body (or as multipart parts), or a raw body is sent
 * instead when no parameter is given.
 */
public class RequestPost extends RequestAbstract {

    private Bundle mParams;
    private String mBody;

    public RequestPost(String url) {
        super(url);
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    /**
     * The value is stored encoded when asked, since the form body is sent as stored.
     */
    @Override
    public void addParam(String name, String value, boolean encoding) {
        if (mParams == null) {
            mParams = new Bundle();
        }
        mParams.putString(name, encoding ? UriUtils.encodeURLComponent(value) : value);
    }

    @Override
    public void addParam(String name, int value) {
        addParam(name, String.valueOf(value), false);
    }

    @Override
    public Bundle getParams() {
        return mParams;
    }

    public void setBody(String body) {
        mBody = body;
    }

    @Override
    public String getBody() {
        return mBody;
    }
}
