/*
 * Mutable record of one ad's media URI, playback position, duration, progress, click URL and IMA
 * Ad object.
 */
package com.cybetec.media1.model;

import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.Ad;

public class AdInfo {

    public Uri  uri;
    public int  currentPosition;
    public int  duration;
    public float currentProgress;
    
    public String clickUrl;
    public Ad ad;
}
