/*
 * Pairs a Picture with the size it is shown at and decides once, at construction, whether it
 * counts as small.
 */
package com.cybetec.model;

import com.cybetec.model.data.Picture;

public class ScreenPicture {


    public Picture picture;

    public int width;
    public int height;
    public boolean isSmall;

    public ScreenPicture(Picture p) {
        picture = p;
        width = p.width;
        height = p.height;
        init();
    }

    public ScreenPicture(Picture p, int w, int h) {
        picture = p;
        width = w;
        height = h;
        init();
    }

    /**
     * A picture with a url is never small; otherwise both sides must be at most
     * SMALL_PICTURE_SIZE, so with a limit of 100 an 80x120 picture is not small.
     */
    private void init() {
        if (picture.url != null) {
            isSmall = false;
        } else {
            isSmall = (width <= SMALL_PICTURE_SIZE && height <= SMALL_PICTURE_SIZE);
        }
    }

    /**
     * Only the picture hash is compared; size and isSmall are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ScreenPicture) {
            ScreenPicture screenPicture = (ScreenPicture)o;
            return screenPicture.picture.hash.equals(picture.hash);
        } else {
            return false;
        }
    }

    /**
     * Shared threshold, 0 until assigned; set it before construction because isSmall is never
     * recomputed.
     */
    public static int SMALL_PICTURE_SIZE;
}
