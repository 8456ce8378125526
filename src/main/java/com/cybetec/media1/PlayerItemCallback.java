/*
 * Host services PlayItem depends on: progress and buffering reports, slider locking, analytics,
 * next-item playback and saved positions keyed by URL.
 */
package com.cybetec.media1;

import com.cybetec.model.data.AnalyticsEventInfo;

interface PlayerItemCallback {
	void onBufferingUpdated(float f);
	boolean playNextMedia(boolean manually);
	void postProgress(float progress, int duration);
	void trackEvent(AnalyticsEventInfo amediaPlayerCompleted, String id);
	void lockSlider();
	void unlockSlider();
	void savePosition(String playUrl, int i);
	int getSavedPosition(String playUrl);
}
