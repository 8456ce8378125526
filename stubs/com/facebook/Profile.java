// Stand-in for the Facebook SDK's Profile: the logged-in user's id and names. Nobody is logged in
// here, so there is no current profile.
package com.facebook;

public final class Profile {

    private final String mId;
    private final String mFirstName;
    private final String mLastName;

    Profile(String id, String firstName, String lastName) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return null;
    }

    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
}
