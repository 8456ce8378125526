package com.cybetec.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.cybetec.calc.node.ui.UINodeImage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding pictures at the size they are shown, scaling them the way an image node asks and
 * rounding their corners.
 */
public class BitmapUtils {

    /** Largest side of a zoomable photo, so it stays within memory while it can still be zoomed. */
    private static final int MAX_ZOOM_SIDE = 2048;

    /**
     * Opens a stream of the picture each time it is called.
     */
    public interface StreamSource {
        InputStream open() throws IOException;
    }

    /**
     * The picture decoded for a width x height box (no smaller than needed), then scaled by the
     * scale type and given round corners; null when it cannot be read.
     */
    public static Bitmap decode(StreamSource source, int width, int height, int scaleType, int roundCorners) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (!decodeInto(source, bounds) || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            // not a picture the factory knows
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
        Bitmap bitmap = null;
        try {
            InputStream is = source.open();
            try {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            return null;
        }
        return roundCorners(scale(bitmap, width, height, scaleType), roundCorners);
    }

    private static boolean decodeInto(StreamSource source, BitmapFactory.Options options) {
        try {
            InputStream is = source.open();
            try {
                BitmapFactory.decodeStream(is, null, options);
            } finally {
                is.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The largest power of two that keeps the decoded picture at least as big as the box.
     */
    static int sampleSize(int srcWidth, int srcHeight, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while (srcWidth / (sample * 2) >= width && srcHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * By the scale types of UINodeImage. FIT: inside the box keeping proportions; STRETCH: the box
     * exactly; CROP: covers the box, cut to it around the centre; other types keep the picture's own
     * size.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height, int scaleType) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (width <= 0 || height <= 0 || (w == width && h == height)) {
            return bitmap;
        }
        switch (scaleType) {
            case UINodeImage.FIT: {
                float s = Math.min((float) width / w, (float) height / h);
                return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * s)),
                        Math.max(1, Math.round(h * s)), true);
            }
            case UINodeImage.STRETCH:
                return Bitmap.createScaledBitmap(bitmap, width, height, true);
            case UINodeImage.CROP: {
                float s = Math.max((float) width / w, (float) height / h);
                Matrix matrix = new Matrix();
                matrix.setScale(s, s);
                int cw = Math.min(w, Math.round(width / s));
                int ch = Math.min(h, Math.round(height / s));
                return Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw),
                        Math.max(1, ch), matrix, true);
            }
            default:
                return bitmap;
        }
    }

    /**
     * The picture with corners rounded by the radius in pixels; as it is for a radius of 0.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        if (bitmap == null || radius <= 0) {
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return result;
    }

    private static StreamSource uriSource(final Context context, final Uri uri) {
        return new StreamSource() {
            @Override
            public InputStream open() throws IOException {
                InputStream is = context.getContentResolver().openInputStream(uri);
                if (is == null) {
                    throw new IOException("No stream for " + uri);
                }
                return is;
            }
        };
    }

    /**
     * A photo the user picked, for a box of the node's size.
     */
    public static Bitmap getPhotoImageBitmap(Context context, Uri uri, int width, int height,
            int scaleType, int roundCorners) {
        return decode(uriSource(context, uri), width, height, scaleType, roundCorners);
    }

    /**
     * A photo the user picked, at its own size (up to MAX_ZOOM_SIDE) so it can be zoomed.
     */
    public static Bitmap getPhotoZoomImageBitmap(Context context, Uri uri, int roundCorners) {
        Bitmap bitmap = decode(uriSource(context, uri), MAX_ZOOM_SIDE, MAX_ZOOM_SIDE, UINodeImage.NONE, 0);
        if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > MAX_ZOOM_SIDE) {
            bitmap = scale(bitmap, MAX_ZOOM_SIDE, MAX_ZOOM_SIDE, UINodeImage.FIT);
        }
        return roundCorners(bitmap, roundCorners);
    }

    /**
     * A frame of the video near its start, scaled for the node; null when it has none.
     */
    public static Bitmap createVideoThumbnail(Context context, Uri uri, int width, int height,
            int scaleType, int roundCorners) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            Bitmap frame = retriever.getFrameAtTime(0);
            return frame == null ? null : roundCorners(scale(frame, width, height, scaleType), roundCorners);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }
}
