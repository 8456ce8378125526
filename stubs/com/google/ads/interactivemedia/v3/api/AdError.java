// Stand-in for the Google IMA SDK's AdError: why an ad request failed.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {

    public AdError(String message) {
        super(message);
    }
}
