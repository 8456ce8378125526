// Stand-in for the Google IMA SDK's AdDisplayContainer: where an ad would be shown, and the player
// that would play it.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public interface AdDisplayContainer {

    void setAdContainer(ViewGroup container);

    void setPlayer(VideoAdPlayer player);
}
