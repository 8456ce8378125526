// Stand-in for AdWords conversion tracking's AdWordsAutomatedUsageReporter: there is no AdWords
// server here, so enabling usage reporting is only logged with android.util.Log.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsAutomatedUsageReporter {

    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i("AdWords", "automated usage reporting " + conversionId);
    }
}
