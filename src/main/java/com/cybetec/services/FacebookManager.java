/*
 * Wraps Facebook login: a non-empty key turns the manager on, and every public method except the
 * getters does nothing when it is off. Once on, it keeps a cached profile, which counts as logged
 * in when it is not null. After create(), a profile tracker updates that cache and notifies
 * listeners on each profile change. customLogin and customLogout drive the SDK's LoginManager. The
 * host activity must pass its results to onActivityResult so the SDK's callback manager can finish
 * a login.
 */
package com.cybetec.services;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.cybetec.util.LogSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FacebookManager {
	private CallbackManager mCallbackManager;
	/**
	 * LinkedList allows duplicates, so a listener added twice is notified twice, in insertion
	 * order.
	 */
	private List<FacebookListener> mListeners = Collections.synchronizedList(new LinkedList<FacebookListener>());
	/**
	 * Read once in the constructor and afterwards changed only by the tracker callback installed
	 * in create().
	 */
	private Profile mProfile;
	private ProfileTracker mProfileTracker;
	private boolean mIsInit;

	public FacebookManager(String key) {
		// The key is only tested for emptiness and is not passed on; null or "" leaves the
		// callback manager and profile null.
		mIsInit = !TextUtils.isEmpty(key);
		if (mIsInit) {
			mCallbackManager = CallbackManager.Factory.create();
			mProfile = Profile.getCurrentProfile();
		}
	}

	public boolean isInit() {
		return mIsInit;
	}

	public String getUserId() {
		return mProfile != null ? mProfile.getId() : null;
	}

	public boolean isLogged() {
		return mProfile != null;
	}

	public void create() {
		if (!isInit()) {
			return;
		}
		mProfileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				// Replaces the cache before notifying, so listeners calling getUserId or isLogged
				// already see the new state.
				mProfile = currentProfile;
				LogSystem.d("Facebook onCurrentProfileChanged " + getUserId());
				if (currentProfile != null) {
					postSessionChanged(currentProfile.getId(), currentProfile);
				} else {
					// Logout reaches listeners as a null id with a null profile.
					postSessionChanged(null, null);
				}
			}
		};

		mProfileTracker.startTracking();
	}

	public void destroy() {
		if (!isInit()) {
			return;
		}
		mProfileTracker.stopTracking();
	}

	public void addListener(FacebookListener listener) {
		if (!isInit()) {
			return;
		}
		mListeners.add(listener);
	}

	public void removeListener(FacebookListener listener) {
		if (!isInit()) {
			return;
		}
		// List.remove drops only the first matching entry.
		mListeners.remove(listener);
	}

	private void postSessionChanged(String userId, Profile profile) {
		for (FacebookListener listener : mListeners) {
			listener.onSessionChanged(userId, profile);
		}
	}

	public void customLogin(Activity activity) {
		if (!isInit()) {
			return;
		}
		// Skipped when a profile is cached; success shows up later as a tracker profile change,
		// not as a return value.
		if (!isLogged()) {
			LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS);
			LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
			LoginManager.getInstance()
					.logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_birthday"));
		}
	}

	public void customLogout() {
		if (!isInit()) {
			return;
		}
		if (isLogged()) {
			LoginManager.getInstance().logOut();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isInit()) {
			return;
		}
		// Without this forwarding, the login result never reaches the SDK callback manager.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public static interface FacebookListener {
		void onSessionChanged(String userID, Profile profile);
	}
}
