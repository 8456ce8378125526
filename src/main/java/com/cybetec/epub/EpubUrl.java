package com.cybetec.epub;

import android.net.Uri;

/**
 * Where an EPUB book is downloaded from, and the name it is kept under in the template's files
 * (the last part of its path).
 */
public class EpubUrl {

    public final String url;
    public final String name;

    public EpubUrl(String url) {
        this.url = url;
        String last = Uri.parse(url).getLastPathSegment();
        this.name = last != null ? last : url;
    }

    @Override
    public String toString() {
        return url;
    }
}
