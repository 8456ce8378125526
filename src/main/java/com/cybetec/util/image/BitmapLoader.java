package com.cybetec.util.image;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stored picture of the template (a downloaded file or a bundled asset), read on demand.
 */
public abstract class BitmapLoader implements BitmapUtils.StreamSource {

    /** Opens the picture's bytes. */
    @Override
    public abstract InputStream open() throws IOException;

    /** The picture as a file. */
    public abstract File getFile();

    /** True for a GIF, the only kind that may hold an animation. */
    protected abstract boolean isGif();

    /**
     * The picture for a width x height box, scaled by the scale type of the image node, with round
     * corners of the radius; null when it cannot be read.
     */
    public Bitmap getBitmap(int width, int height, int scaleType, int roundCorners) {
        return BitmapUtils.decode(this, width, height, scaleType, roundCorners);
    }

    /**
     * The animation of a GIF, or null for a still picture.
     */
    public MovieBody getMovie() {
        if (!isGif()) {
            return null;
        }
        try {
            InputStream is = new BufferedInputStream(open());
            try {
                return MovieBody.create(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
