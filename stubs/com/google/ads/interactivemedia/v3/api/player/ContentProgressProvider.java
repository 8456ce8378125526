// Stand-in for the Google IMA SDK's ContentProgressProvider: reports where the content video is.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {

    VideoProgressUpdate getContentProgress();
}
