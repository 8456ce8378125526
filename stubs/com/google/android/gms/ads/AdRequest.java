// Stand-in for Google Mobile Ads' AdRequest: an ad request with nothing to target, and the error
// code that the stand-in ad views always report (no fill).
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
