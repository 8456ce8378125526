/*
 * Mutable playback record for one content URI; duration, position and progress stay zero until
 * assigned.
 */
package com.cybetec.media1.model;

import android.net.Uri;

public class ContentModel {

    public Uri uri;
    public int duration;

    public int currentPosition;
    public float currentProgress;


    public ContentModel (final Uri uri) {
        this.uri = uri;
    }
}
