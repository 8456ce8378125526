// Stand-in for the Radaee PDF library's Global: the library's start-up. The stand-in renderer
// draws blank pages, so it needs no licence, fonts or temporary files.
package com.radaee.pdf;

import android.app.Activity;
import android.util.Log;

public final class Global {

    private Global() {
    }

    public static boolean Init(Activity activity, int licenseType, String company, String mail, String key) {
        Log.d("Radaee", "init for " + company);
        return Init(activity);
    }

    public static boolean Init(Activity activity) {
        // Blank pages need no fonts or native library, so start-up always succeeds.
        return true;
    }

    public static void RemoveTmp() {
        // The stand-in writes no temporary files, so there is nothing to remove.
    }
}
