/*
 * Tracks one content item's playback, the ad currently shown, if any, and a lifecycle state held
 * as one of the STATE_ constants.
 */
package com.cybetec.media1.model;

import android.net.Uri;

public class Playlist {
    public static final int STATE_CREATED         = 0;
    public static final int STATE_ADS_LOADING     = 1;
    public static final int STATE_AD_PLAYING      = 2;
    public static final int STATE_CONTENT_PLAYING = 3;
    public static final int STATE_DESTROYED       = 4;


    public ContentModel content;
    public boolean isPlaying;

    /**
     * Changed only through setState, which does not check the value against the STATE_ constants.
     */
    private int mState;

    public AdInfo currentAd;

    public Playlist (final  Uri uri) {
        content = new ContentModel(uri);
        setState(STATE_CREATED);
    }

    /**
     * Returns to STATE_CREATED with position, progress, duration and the playing flag cleared and
     * no current ad; the content URI is kept.
     */
    public void reset () {
        isPlaying = false;
        content.currentPosition = 0;
        content.currentProgress = 0;
        content.duration = 0;
        currentAd = null;
        setState(STATE_CREATED);
    }

    /**
     * Changes only the state; no field is cleared.
     */
    public void destroy() {
        setState(STATE_DESTROYED);
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

}
