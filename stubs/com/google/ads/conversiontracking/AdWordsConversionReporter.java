// Stand-in for AdWords conversion tracking's AdWordsConversionReporter: there is no AdWords
// server here, so each conversion is only logged with android.util.Log.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
            String value, boolean isRepeatable) {
        Log.i("AdWords", "conversion " + conversionId + " label=" + label + " value=" + value
                + " repeatable=" + isRepeatable);
    }
}
