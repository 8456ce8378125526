/*
 * Tracks whether any Wi-Fi or mobile network is connected by listening for connectivity
 * broadcasts, and reports to a callback. It reports only when that state flips, plus once on the
 * first broadcast. init registers the receiver and destroy unregisters it; a flag guards both
 * against double calls. destroy also drops the callback, so broadcasts that arrive later are not
 * reported.
 */
package com.cybetec.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiController extends BroadcastReceiver {
	private Callbacks mCallbaks;
	private final Context mContext;
	private final ConnectivityManager mConnectivityManager;
	private boolean mIsRegistred;
	/**
	 * Forces the first report even when it matches the default false of mIsConnected.
	 */
	private boolean mIsFirstCall = true;
	private boolean mIsConnected;

	public WifiController(Context context, Callbacks callbacks) {
		mCallbaks = callbacks;
		mContext = context;
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void init() {
		if (!mIsRegistred) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(this, filter);
			mIsRegistred = true;
		}
	}

	public void destroy() {
		if (mIsRegistred) {
			mContext.unregisterReceiver(this);
			mIsRegistred = false;
		}
		// Cleared even if never registered; onReceive checks for null before calling.
		mCallbaks = null;
	}

	public void onReceive(Context context, Intent intent) {
		// Wi-Fi down and mobile connected gives true, so either network counts as connected.
		boolean isConnected = isWiFiConnected() || is3GConnected();

		// Example: the first broadcast with no network compares false with false but still reports
		// false because of mIsFirstCall.
		if (mIsConnected != isConnected || mIsFirstCall) {
			if (mCallbaks != null) {
				mCallbaks.connectionStateChanged(isConnected);
			}
		}

		mIsConnected = isConnected;
		mIsFirstCall = false;
	}

	public boolean is3GConnected() {
		NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Null when the device has no network of this type, which counts as not connected.
		return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	public boolean isWiFiConnected() {
		NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	public interface Callbacks {
		public void connectionStateChanged(boolean enabled);
	}
}
