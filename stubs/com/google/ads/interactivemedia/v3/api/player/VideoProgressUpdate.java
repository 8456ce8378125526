// Stand-in for the Google IMA SDK's VideoProgressUpdate: a player's position and duration in ms.
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {

    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long mCurrentTimeMs;
    private final long mDurationMs;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        mCurrentTimeMs = currentTimeMs;
        mDurationMs = durationMs;
    }

    @Override
    public String toString() {
        return "VideoProgressUpdate " + mCurrentTimeMs + "/" + mDurationMs;
    }
}
