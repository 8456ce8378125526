// Stand-in for Google Places' PlacePicker: there is no Places service here, so no picker can be
// built (build() throws, as the real one does when Play services are missing) and no result
// ever holds a place.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;

public class PlacePicker {

    public static Place getPlace(Context context, Intent data) {
        return null;
    }

    public static class IntentBuilder {
        public Intent build(Activity activity) {
            throw new IllegalStateException("Places service not available");
        }
    }
}
