/*
 * Watches a configurable set of beacon regions, stored as JSON in SharedPreferences so they
 * survive restarts. Each region is monitored with a RegionBootstrap: entering one while the app is
 * in the background posts a notification for its article. A separate ranging pass over all beacons
 * marks the known beacon with the strongest signal as the active one, whose article ID the UI
 * reads. If no known beacon is seen, a timer clears the active beacon after mDelay seconds. The
 * first addRegions call sets up AltBeacon and binds to its service, and the service connection
 * then starts ranging.
 */
package com.cybetec.services.beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.util.LogSystem;
import com.cybetec.util.NotificationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconsManager implements BeaconConsumer {
	public static final String EXTRA_ARTICLE = "beacon_article";
	public static final String EXTRA_DELAY = "delay";
	public static final String EXTRA_REGIONS = "regions";

	private BeaconManager mBeaconManager;
	private Monitor mMonitor;
	private Scanner mScanner;
	/**
	 * Kept in step with mMap by addRegions; mMap maps uniqueId to region for lookups from monitor
	 * and ranging callbacks.
	 */
	private ArrayList<BeaconRegionData> mItems;
	private Map<String, BeaconRegionData> mMap;

	private boolean mIsInit;
	private boolean mIsForeground;

	private Timer mTimer;
	/**
	 * In seconds; initTimer converts it to milliseconds.
	 */
	private int mDelay = DELAY_DEFAULT;
	/**
	 * Article id of the current active beacon, or null when none.
	 */
	private String mActiveBeacon;
	private Context mContext;
	private SharedPreferences mPrefs;
	public static final int DELAY_DEFAULT = 1800; // 30 min

	public BeaconsManager(Context context) {
		mContext = context;
		mItems = new ArrayList<>();
		mMap = new HashMap<>();
		mScanner = new Scanner();
		mMonitor = new Monitor();
		mPrefs = mContext.getSharedPreferences("beacon_service", Context.MODE_PRIVATE);
		// -1 marks "never saved", so the first run stores DELAY_DEFAULT.
		mDelay = mPrefs.getInt(EXTRA_DELAY, -1);
		if (mDelay == -1) {
			setDelay(DELAY_DEFAULT);
		}
		String regions = mPrefs.getString(EXTRA_REGIONS, null);
		if (regions != null) {
			Gson gson = new Gson();
			ArrayList<BeaconRegionData> items =
					gson.fromJson(regions, new TypeToken<ArrayList<BeaconRegionData>>() {}.getType());
			// Restoring regions triggers init, so scanning starts as soon as saved regions exist.
			addRegions(items);
		}
	}

	private void init() {
		LogManager.setLogger(Loggers.verboseLogger());
		LogManager.setVerboseLoggingEnabled(true);
		// Passes this object, acting as BeaconConsumer, which supplies the context and bind calls.
		mBeaconManager = BeaconManager.getInstanceForApplication(this.getApplicationContext());
		// Clearing first leaves only the layout added below in use.
		mBeaconManager.getBeaconParsers().clear();
		mBeaconManager.getBeaconParsers()
				.add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
		mBeaconManager.setBackgroundMode(false);
		// Binding is asynchronous; ranging starts later in onBeaconServiceConnect.
		mBeaconManager.bind(this);
	}

	/**
	 * Diffs against the current set using BeaconRegionData equality: with current [A,B] and new
	 * [B,C], A is removed everywhere, C is added and B is left untouched.
	 */
	private void addRegions(ArrayList<BeaconRegionData> regions) {
		if (!mIsInit) {
			init();
			mIsInit = true;
		}
		ArrayList<BeaconRegionData> toRemove = new ArrayList<>();
		for (BeaconRegionData item : mItems) {
			if (!regions.contains(item)) {
				toRemove.add(item);
			}
		}
		for (BeaconRegionData item : toRemove) {
			mItems.remove(item);
			mMonitor.removeRegion(item);
			mScanner.removeRegion(item);
			mMap.remove(item.uniqueId);
		}
		for (int i = 0; i < regions.size(); i++) {
			BeaconRegionData item = regions.get(i);
			if (!mItems.contains(item)) {
				mMap.put(item.uniqueId, item);
				mMonitor.addRegion(item);
				mScanner.addRegion(item);
				mItems.add(item);
				LogSystem.d("BeaconsManager: listen region: " + item);
			}
		}
	}

	/**
	 * Stores the merged mItems, not the raw argument, so a duplicate entry is saved once; commit
	 * writes synchronously.
	 */
	public void updateRegions(ArrayList<BeaconRegionData> regions) {
		addRegions(regions);
		Gson gson = new Gson();
		String json = gson.toJson(mItems);
		mPrefs.edit().putString(EXTRA_REGIONS, json).commit();
	}

	/**
	 * Any parse failure yields null, and AltBeacon treats a null identifier in a Region as
	 * matching any value.
	 */
	private Identifier parseId(String id) {
		try {
			return Identifier.parse(id);
		} catch (Exception e) {}
		return null;
	}

	private void sendNotification(BeaconRegionData beaconRegionData) {
		Intent notifyIntent = new Intent(mContext, MagazineActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (beaconRegionData.notificationCommand != null) {
			notifyIntent.putExtra("notification_command", beaconRegionData.notificationCommand);
		}
		notifyIntent.putExtra(EXTRA_ARTICLE, beaconRegionData.articleId);
		// Request code 0 with FLAG_UPDATE_CURRENT means each notification overwrites the extras of
		// the previous pending intent.
		PendingIntent pendingIntent =
				PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = NotificationUtils.buildNotification(mContext, beaconRegionData.notificationTitle,
				beaconRegionData.notificationCommand, pendingIntent);
		NotificationManager notificationManager =
				(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id makes each new beacon notification replace the one before.
		notificationManager.notify(2002, notification);
	}

	/**
	 * Required by BeaconConsumer; Monitor also delegates to it.
	 */
	public Context getApplicationContext() {
		return mContext;
	}

	public void onAppBackground() {
		mIsForeground = false;
	}

	public void onAppForeground() {
		mIsForeground = true;
	}

	/**
	 * Called by AltBeacon once bind succeeds.
	 */
	public void onBeaconServiceConnect() {
		mScanner.start();
	}

	public void unbindService(ServiceConnection serviceConnection) {
		mContext.unbindService(serviceConnection);
	}

	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
		return mContext.bindService(intent, serviceConnection, i);
	}

	public List<String> getCurrentBeacons() {
		return new ArrayList<>(mScanner.getCurrentBeacons());
	}

	/**
	 * Keeps one RegionBootstrap per region uniqueId so a region can be disabled when it is
	 * removed.
	 */
	private class Monitor implements BootstrapNotifier {
		private Map<String, RegionBootstrap> mBootstraps = new HashMap<>();

		void addRegion(BeaconRegionData beaconRegionData) {
			Region region = new Region(beaconRegionData.uniqueId, parseId(beaconRegionData.id1),
					parseId(beaconRegionData.id2), parseId(beaconRegionData.id3));
			RegionBootstrap regionBootstrap = new RegionBootstrap(this, region);
			mBootstraps.put(beaconRegionData.uniqueId, regionBootstrap);
		}

		void removeRegion(BeaconRegionData beaconRegionData) {
			// Expects the region to have been added earlier under the same uniqueId.
			mBootstraps.get(beaconRegionData.uniqueId).disable();
			mBootstraps.remove(beaconRegionData.uniqueId);
		}

		public Context getApplicationContext() {
			return BeaconsManager.this.getApplicationContext();
		}

		@Override
		public void didEnterRegion(Region region) {
			BeaconRegionData beaconRegionData = mMap.get(region.getUniqueId());
			if (beaconRegionData != null) {
				// Notifies only in the background; in the foreground the active beacon drives the
				// UI instead.
				if (!mIsForeground) {
					sendNotification(beaconRegionData);
				}
			}
		}

		@Override
		public void didExitRegion(Region region) {
			BeaconRegionData beaconRegionData = mMap.get(region.getUniqueId());
			if (beaconRegionData != null) {
				if (TextUtils.equals(beaconRegionData.articleId, mActiveBeacon)) {}
			}
		}

		@Override
		public void didDetermineStateForRegion(int i, Region region) {}
	}

	private class Scanner implements RangeNotifier {
		private List<String> mCurrentBeacons = new ArrayList<>();

		void start() {
			mBeaconManager.addRangeNotifier(this);
			// All-null identifiers range every beacon; setCurrentBeacons filters the results
			// against mMap.
			Region region = new Region("BeaconScanner", null, null, null);
			try {
				mBeaconManager.startRangingBeaconsInRegion(region);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
			setCurrentBeacons(beacons);
		}

		void addRegion(BeaconRegionData beaconRegionData) {}

		void removeRegion(BeaconRegionData beaconRegionData) {}

		/**
		 * Runs on each ranging result and rebuilds the list from scratch. Example: known A at -70
		 * and B at -60 makes B's article the candidate, and on equal RSSI the first beacon seen
		 * wins because the test is strict. Unknown beacons are ignored, and the candidate stays
		 * null if none is known.
		 */
		private synchronized void setCurrentBeacons(Collection<Beacon> beacons) {
			StringBuilder stringBuilder = new StringBuilder();
			mCurrentBeacons.clear();
			int maxRssi = Integer.MIN_VALUE;
			String rssiArticle = null;
			for (Beacon beacon : beacons) {
				// Builds the key from the three identifier strings; it must match the uniqueId
				// keys in mMap.
				String uniqueId =
						BeaconRegionData.getBeaconUniqueID(beacon.getId1().toString(), beacon.getId2().toString(),
								beacon.getId3().toString());
				BeaconRegionData beaconRegionData = mMap.get(uniqueId);
				if (beaconRegionData != null) {
					mCurrentBeacons.add(beaconRegionData.articleId);
					if (beacon.getRssi() > maxRssi) {
						rssiArticle = beaconRegionData.articleId;
						maxRssi = beacon.getRssi();
					}
					stringBuilder.append(beaconRegionData.articleId).append(" Rssi=").append(beacon.getRssi())
							.append(", ");
				}
			}
			checkActiveBeacon(rssiArticle, maxRssi);
		}

		synchronized List<String> getCurrentBeacons() {
			return new ArrayList<>(mCurrentBeacons);
		}
	}

	public synchronized String getActiveBeacon() {
		return mActiveBeacon;
	}

	/**
	 * Persisted, but only timers scheduled later use the new value.
	 */
	public void setDelay(int delay) {
		mDelay = delay;
		mPrefs.edit().putInt(EXTRA_DELAY, mDelay).commit();
	}

	/**
	 * Known beacon seen: switch to it if it differs, and cancel any pending clear. None seen while
	 * one is active: start the clear timer, which initTimer creates only once. None active: adopt
	 * the candidate when there is one.
	 */
	private synchronized void checkActiveBeacon(String beacon, int rssi) {
		if (mActiveBeacon != null) {
			if (beacon == null) {
				initTimer();
			} else if (!TextUtils.equals(mActiveBeacon, beacon)) {
				setActiveBeacon(beacon, rssi);
				cancelTimer();
			} else {
				cancelTimer();
			}
		} else if (beacon != null) {
			setActiveBeacon(beacon, rssi);
			cancelTimer();
		}
	}

	private synchronized void setActiveBeacon(String beacon, int rssi) {
		mActiveBeacon = beacon;
		// Refreshes every view so beacon-dependent content follows the new article.
		MagPageViewContainer uiContainer = NewManager.getInstance().getTemplateUIContainer();
		if (uiContainer != null) {
			uiContainer.refreshAll();
		}
		LogSystem.d("BeaconsManager: active beacon " + mActiveBeacon + " with Rssi = " + rssi);
	}

	/**
	 * Example: the default 1800 s schedules the clear after 1,800,000 ms; the task runs on the
	 * Timer's own thread.
	 */
	private void initTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					setActiveBeacon(null, 0);
					// Nulls mTimer so the next loss of beacons can schedule a fresh timer.
					cancelTimer();
				}
			}, mDelay * 1000);
		}
	}

	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

}
