/*
 * Describes one playback session: a content URI with its position and progress, an optional ad
 * loader, and the currently loaded ad. The state is a plain int set by callers, with no checks on
 * transitions. reset returns the session to created. destroy marks it destroyed and destroys the
 * ad loader.
 */
package com.cybetec.media;

import android.content.Context;
import android.net.Uri;

public class Playlist {
	
	public static final int STATE_CREATED = 0;
	public static final int STATE_ADS_LOADING = 1;
	public static final int STATE_AD_PLAYING = 2;
	public static final int STATE_CONTENT_PLAYING = 3;
	public static final int STATE_DESTROYED = 4;

	ContentModel content;
	VideoTagsLoader adLoader;

	/** Loaded ad */
	VideoTagsLoader.AdInfo currentAd;

	boolean fromFS;

	boolean isPlaying;
	private int mState;
	
	
	Playlist(Context context, Uri uri, String adTagUri) {
		content = new ContentModel(uri);
		// Without an ad tag there is no loader, so code using adLoader must allow for null.
		if (adTagUri != null) {
			adLoader = new VideoTagsLoader(context, adTagUri);
		}
		setState(STATE_CREATED);
	}

	void reset() {
		isPlaying = false;
		// The ad loader and content URI are kept; only playback progress, the current ad and the
		// flags are cleared.
		content.currentPosition = 0;
		content.currentProgress = 0;
		currentAd = null;
		fromFS = false;
		setState(STATE_CREATED);
	}

	void destroy() {
		setState(STATE_DESTROYED);
		if (adLoader != null) {
			adLoader.destroy();
		}
	}
	
	public void setState(int newState) {
		mState = newState;
	}

	public int getState() {
		return mState;
	}

	/**
	 * A non-static inner class, so each ContentModel keeps a reference to its playlist.
	 */
	class ContentModel {
		Uri uri;
		int currentPosition;
		int currentProgress;

		ContentModel(Uri uri) {
			this.uri = uri;
		}
	}

}
