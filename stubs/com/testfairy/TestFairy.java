// Stand-in for the TestFairy SDK's TestFairy: there is no TestFairy server here, so no session is
// recorded; begin() only logs that.
package com.testfairy;

import android.content.Context;
import android.util.Log;

public final class TestFairy {

    private TestFairy() {
    }

    public static void begin(Context context, String appToken) {
        Log.w("TestFairy", "session " + appToken + " not recorded: service not available");
    }
}
