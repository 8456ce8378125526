// Stand-in for the Facebook SDK's ProfileTracker: reports changes of the current profile while it
// tracks. Nobody logs in here, so the profile never changes and nothing is reported.
package com.facebook;

public abstract class ProfileTracker {

    private boolean mTracking;

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        mTracking = true;
    }

    public void stopTracking() {
        mTracking = false;
    }
}
