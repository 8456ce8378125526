// Stand-in for the Facebook SDK's LoginManager: there is no Facebook service here, so a login
// request is logged and goes no further: the user stays logged out.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import java.util.Collection;

public class LoginManager {

    private static LoginManager sInstance;

    private DefaultAudience mDefaultAudience;
    private LoginBehavior mLoginBehavior;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public LoginManager setDefaultAudience(DefaultAudience audience) {
        mDefaultAudience = audience;
        return this;
    }

    public LoginManager setLoginBehavior(LoginBehavior behavior) {
        mLoginBehavior = behavior;
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.w("Facebook", "login (" + mLoginBehavior + ", " + mDefaultAudience + ", " + permissions
                + ") not available: not logged in");
    }

    public void logOut() {
        Log.d("Facebook", "logOut: nobody is logged in");
    }
}
