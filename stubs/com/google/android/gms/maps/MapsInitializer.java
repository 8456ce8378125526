// Stand-in for Google Maps' MapsInitializer: there is no Maps service here, so initialize()
// answers SERVICE_MISSING (1), as the real one does without Play services.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private static final int SERVICE_MISSING = 1;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return SERVICE_MISSING;
    }
}
