/*
 * Picture download request named by content hash and small or large variant; url, path and file
 * start null.
 */
package com.cybetec.model;

import java.io.File;

public class LoadPicture {

    public boolean isSmall;
    public boolean isStatic;
    public String hash;
    public String url;
    public String path;
    public File file;

    public LoadPicture(String hash, boolean isSmall, boolean isStatic) {
        this.hash = hash;
        this.isSmall = isSmall;
        this.isStatic = isStatic;
    }

    /**
     * Hash and isSmall decide equality; isStatic, url, path and file do not, so small and large
     * copies of one hash differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LoadPicture) {
            LoadPicture picture = (LoadPicture) o;
            return picture.hash.equals(this.hash) && picture.isSmall == isSmall;
        } else {
            return false;
        }
    }
}
