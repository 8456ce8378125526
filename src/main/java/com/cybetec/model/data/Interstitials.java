package com.cybetec.model.data;

import com.cybetec.NewManager;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.portal.PortalRights;
import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Class with interstitials data
 * 
 * -supports Timings
 * -triggers for interstitials: after app launch, click on data, change page
 * -triggering conditions: lock, specific pages, specific collections, no GPS
 * -keeps timing state in preferences to support Cross-Use fields
 */

public class Interstitials {
	public static final String TAG = "Interstitials"; 
	
	// cross uses
	private static final int RESET = 0;
	/**
	 * CrossUses values decide whether stored timing state survives a launch.
	 */
	private static final int RESET_EXCEPT_REFRESH = 1;
	private static final int DONT_RESET = 2;
	
	// interstitial scheduling information
	private static class Timing {
		/**
		 * -1 turns a condition off. clicks counts only above 0, but seconds counts from 0, so
		 * seconds 0 fires on the first check.
		 */
		int seconds = -1;
		int clicks = -1;
		
		// a variable to make appearing only one interstitial from Timing set
		// according to current Timing triggering conditions
		boolean isWaitingToClose;
		
		// cache
		int clicksCount;
		long happenedTime;

		void reset() {
			clicksCount = 0;
			happenedTime = 0;
			isWaitingToClose = false;
		}
	}

	// universal interstitial, supports ad interstitials, triggering conditions
	public class Interstitial {
		private static final String TAG_INTERSTITIAL = "Interstitial";
		public int pageId;
		public AdStyle adStyle;
		public String notificationArticle;
		// storage key for caching timings storage information
		private String storeId;

		// triggering conditions
		PortalRights.SecuredItem ifLocked;
		PortalRights.SecuredItem ifNotLocked;
		List<Integer> forPages;
		List<Integer> notInPages;
		List<String> forCollections;
		List<String> notInCollections;
		int crossUses;
		
		// app will show the last timing again if this interstitial is 'repeat'
		boolean repeat;
	
		List<Timing> timings = new ArrayList<Timing>();
		
		// cache, will be reset every time on app launch 
		int currentTimingPos;
		
		// false when the Platform attribute equals 1
		boolean enabled;
		boolean ifNoGps;
		
		// for interstitial ticker; it works if this flag is on, 'check page change heartbeat'
		boolean onlyOnPageChange;
		int prevPageId;
		
		Interstitial(XmlPullParser xpp, Template template) throws XmlPullParserException, IOException {
			if (xpp.getEventType() == XmlPullParser.START_TAG && TAG_INTERSTITIAL.equals(xpp.getName())) {
				pageId = ParseUtils.parseInteger(xpp, "PageID", 0);
				int adStyleId = ParseUtils.parseInteger(xpp, "AdID", -1);
				if (adStyleId != -1) {
					adStyle = template.findAdStyleById(adStyleId);
				}
				// composite key (page id, adstyle id)
				storeId = pageId + ":" + adStyleId;
								
				String s = ParseUtils.parseString(xpp, "OnlyIfLocked", null);
				if (s != null) {
					ifLocked = new PortalRights.SecuredItem(s, template);
				} 
				
				s = ParseUtils.parseString(xpp, "OnlyIfNotLocked", null); 
				if (s != null) {
					ifNotLocked = new PortalRights.SecuredItem(s, template);
				} 
				
				forPages = ParseUtils.parseIntegerArray(xpp, "OnlyForPages", ";", 0);
				notInPages = ParseUtils.parseIntegerArray(xpp, "OnlyNotInPages", ";", 0);
				forCollections = parseCollections(xpp, "OnlyForCollections");
				notInCollections = parseCollections(xpp, "OnlyNotInCollections");
				
				crossUses = ParseUtils.parseInteger(xpp, "CrossUses", RESET);
				
				repeat = (ParseUtils.parseInteger(xpp, "Repeat", 1) > 0) ? true : false;
				
				// An absent Platform defaults to 3, so the interstitial is enabled.
				int platform = ParseUtils.parseInteger(xpp, "Platform", 3);
				enabled = (platform != 1);
				
				ifNoGps = ParseUtils.parseInteger(xpp, "OnlyIfNoGPS", 0) > 0; 
				onlyOnPageChange = ParseUtils.parseInteger(xpp, "OnlyOnPageChange", 0) > 0;
				notificationArticle = ParseUtils.parseString(xpp, "NotificationArticle", null);
				
				int eventType = xpp.nextTag();
				
				// Every child tag adds a Timing. A child that is not Timing keeps -1/-1, never
				// fires, yet still holds a position.
				for (;eventType != XmlPullParser.END_TAG || !TAG_INTERSTITIAL.equals(xpp.getName()); eventType = xpp.nextTag()) {
					Timing timing = new Timing();
					if (eventType == XmlPullParser.START_TAG && "Timing".equals(xpp.getName())) {
						timing.seconds = ParseUtils.parseInteger(xpp, "Seconds", -1);
						timing.clicks = ParseUtils.parseInteger(xpp, "Clicks", -1);
						xpp.nextTag();
					}
					timings.add(timing);
				}
			}
						
		}

		private List<String> parseCollections(XmlPullParser xpp, String tag) {
			List<String> collections = new ArrayList<String>();
			String res = xpp.getAttributeValue(null, tag);
			if (res != null) {
				res = res.trim();
				// Entries are lowercased but not trimmed one by one: "a; B" gives "a" and " b".
				// check compares collectionName as passed.
				String[] parsed = res.split(";");
				for (String s : parsed) {
					collections.add(s.toLowerCase());
				}
			}
			return collections;
		}

		private void init() {
			// on each Application Launch we reset all timings interstitials
			prevPageId = 0;
			
			for (Timing timing : timings) {
				timing.reset();
			}
			
			// restore stored timing state if it should survive this launch
			boolean afterRefresh = NewManager.getInstance().afterRefresh(); 
			// Stored format is "position:millis", e.g. "2:5000". A position not below the timing
			// count is ignored.
			if (crossUses == DONT_RESET || (crossUses == RESET_EXCEPT_REFRESH && afterRefresh)) {
				String c = Preferences.getInstance().getInterstitial(storeId);
				if (c != null) {
					String[] sp = c.split(":");
					int timingPos = ParseUtils.parseInteger(sp[0], 0);
					long happenedTime = ParseUtils.parseLong(sp[1], 0);
					
					if (timingPos < timings.size()) {
						currentTimingPos = timingPos;
						timings.get(timingPos).happenedTime = happenedTime;
					}
				}
			} else if (crossUses == RESET_EXCEPT_REFRESH) {
				// On a normal launch RESET_EXCEPT_REFRESH clears stored state. RESET neither reads
				// nor clears it.
				Preferences.getInstance().removeInterstitial(storeId);
			}
		}

		// stores the current timing information
		public void onInterstitialClosed() {
			// Acts only on a timing marked by check, so a second close is ignored. happenedTime
			// becomes the close time, and the next timing's seconds count from there.
			Timing currentTiming = timings.get(currentTimingPos);
			if (currentTiming.isWaitingToClose) {
				currentTiming.isWaitingToClose = false;
				currentTiming.happenedTime = mCurrentTime;
				currentTiming.clicksCount = 0;
				
				// persist the timing state in preferences
				if (crossUses == DONT_RESET || crossUses == RESET_EXCEPT_REFRESH)
					Preferences.getInstance().setInterstitial(storeId, currentTimingPos + ":" + mCurrentTime);
				
				if (ifNoGps)
					NewManager.getInstance().checkGPSPermission();
			}
			
		}

		void onPageChanged(int newPageId) {
			if (onlyOnPageChange)
				prevPageId = newPageId;
		}

		// newClickOnData == true when we click on some data, which may lead to interstitial ticker 
		boolean check(int newPageId, String collectionName, boolean newClickOnData, boolean ignoreChecking) {
			// Heartbeat for Page change. Do this before all other checking
			
			if (onlyOnPageChange) {
				if (newPageId != prevPageId)
					prevPageId = newPageId;
				else
					return false;
			}
				
			if (pageId > 0 && !Preferences.getInstance().shouldShowPage(pageId))
				return false;
			if (ifLocked != null && !Portal.getInstance().isDataSecured(ifLocked))
				return false; 
			if (ifNotLocked != null && Portal.getInstance().isDataSecured(ifNotLocked))
				return false; 
			if (forPages.size() > 0 && !forPages.contains(newPageId))
				return false; 
			if (notInPages.size() > 0 && notInPages.contains(newPageId))
				return false; 
			if (forCollections.size() > 0 && !forCollections.contains(collectionName))
				return false; 
			if (notInCollections.size() > 0 && notInCollections.contains(collectionName))
				return false; 
			if (ifNoGps && NewManager.getInstance().checkGPSServiceOn())
				return false; 

			// TIMINGS - seconds and clicks are checked together;
			// the first condition reached triggers the interstitial
			
			long startTime = crossUses == RESET ? mSessionLaunchTime
					: crossUses == DONT_RESET ? mAppFirstLaunchTime
							: mAppLaunchTime;
			
			Timing currentTiming = timings.get(currentTimingPos);
			
			// waiting this interstitial to be closed; do not show it for a second, third times
			if (currentTiming.isWaitingToClose)
				return false;
			
			// After a timing has happened, the next one is used, counting from that moment. On the
			// last timing, repeat reuses it and otherwise nothing fires.
			if (currentTimingPos > 0 && timings.get(currentTimingPos - 1).happenedTime > 0)
				startTime = timings.get(currentTimingPos - 1).happenedTime;
			if (currentTiming.happenedTime > 0) { // timing happened
				startTime = currentTiming.happenedTime;
				if (currentTimingPos < timings.size() - 1) {
					currentTimingPos++;
					currentTiming = timings.get(currentTimingPos);					
				} else if (!repeat) {
					return false;
				}
			}
			
			// Clicks are counted before ignoreChecking returns, so they keep adding up while
			// another interstitial wins.
			if (currentTiming.clicks > 0 && newClickOnData) {
				currentTiming.clicksCount++;
			}
			
			// ignore timing for other interstitials in onClickOnData handler
			if (ignoreChecking)
				return false;
			
			// check Timing conditions; process conditions that happened first
			if (currentTiming.clicks > 0 && currentTiming.clicksCount >= currentTiming.clicks) {
				currentTiming.isWaitingToClose = true;
				return true;
			} else if (currentTiming.seconds >= 0) {
				// Example: start 10000 ms, now 75500 ms gives 65 s, so it fires when seconds is at
				// most 65. The cast truncates.
				int pastTime = (int) ((mCurrentTime - startTime) / 1000L); //seconds
				if (pastTime >= currentTiming.seconds) {
					currentTiming.isWaitingToClose = true;
					return true;
				}
			}
			return false;
		}
	}	
	
	// class implementation
	private final List<Interstitial> mInterstitials = new ArrayList<Interstitial>();
	
	private long mAppFirstLaunchTime;
	private long mAppLaunchTime;
	private long mSessionLaunchTime;
	
	// time of the last handled event
	private long mCurrentTime;
	
	public void update(XmlPullParser xpp, Template template) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		if (eventType == XmlPullParser.START_TAG && "Interstitials".equals(xpp.getName())) {
			
			eventType = xpp.nextTag();
			for (;eventType != XmlPullParser.END_TAG || !"Interstitials".equals(xpp.getName()); eventType = xpp.nextTag()) {
				Interstitial interstitial = new Interstitial(xpp, template);
				// Kept only when enabled and with timings. check indexes timings directly.
				if (interstitial.enabled && interstitial.timings.size() > 0)
					mInterstitials.add(interstitial);
			}
		}
		
	}

	// Application launch interstitial handler
	public Interstitial onLaunch(int pageId) {
		// All timing state is reset before launch times are read and any check runs.
		for (Interstitial i : mInterstitials) {
			i.init();
		}

		mAppFirstLaunchTime = Preferences.getInstance().getFirstLaunchTime();
		mAppLaunchTime = NewManager.getInstance().getLaunchTime();
		mCurrentTime = mSessionLaunchTime = System.currentTimeMillis();
		
		// return the first interstitial whose conditions are met
		for (Interstitial i : mInterstitials)
			if (i.check(pageId, null, false, false))
				return i;
		return null;
	}

	// Click on Data Handler
	public Interstitial newClick(int pageId, String collectionName) {
		mCurrentTime = System.currentTimeMillis();
		Interstitial interstitial = null;
		for (Interstitial i : mInterstitials) {
			// After the first match, later interstitials run with ignoreChecking true. They still
			// count clicks and update page state but cannot fire, so the first match wins.
			if (i.check(pageId, collectionName, true, interstitial != null))
				interstitial = i;
		}
		return interstitial;
	}
	
	// Check for page change; does not show interstitial
	public Interstitial onPageChanged(int pageId) {
		mCurrentTime = System.currentTimeMillis();
		for (Interstitial i : mInterstitials)
			i.onPageChanged(pageId);
		return null;
	}

	// Interstitial close handler; matches interstitials by ad style id or page id
	public void onInterstitialClosed(int adStyleOrPageId) {
		mCurrentTime = System.currentTimeMillis();
		for (Interstitial i : mInterstitials) {
			// Every interstitial whose ad style id or page id equals the value is closed, even
			// when both kinds of id match.
			if ((i.adStyle != null && i.adStyle.id == adStyleOrPageId) || i.pageId == adStyleOrPageId)
				i.onInterstitialClosed();
		}
	}
}
