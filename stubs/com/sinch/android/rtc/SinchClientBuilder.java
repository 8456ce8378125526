// Stand-in for the Sinch SDK's SinchClientBuilder: collects a client's settings and builds it.
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {

    private String mApplicationKey;
    private String mEnvironmentHost;
    private String mUserId;

    SinchClientBuilder() {
    }

    public SinchClientBuilder context(Context context) {
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        mApplicationKey = applicationKey;
        return this;
    }

    /**
     * This stub ignores the secret, while the Sinch SDK uses it to authenticate the client with
     * its service.
     */
    public SinchClientBuilder applicationSecret(String applicationSecret) {
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        mEnvironmentHost = environmentHost;
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        mUserId = userId;
        return this;
    }

    public SinchClient build() {
        return new Sinch.OfflineClient(mApplicationKey + "@" + mEnvironmentHost + " as " + mUserId);
    }
}
