/*
 * Turns a picture file into a temporary JPEG FilePart whose longer side is at most maxSize, or its
 * own size when maxSize is 0 or less. It reads the bounds, decodes at a power-of-two sample size,
 * scales down exactly, then compresses at quality 90.
 */
package com.cybetec.network.client.part;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A picture sent as a JPEG no larger than the given size on its longer side.
 */
public class ImagePart {

    /**
     * The part for the picture at path, sent under the field name; null when it cannot be read.
     */
    public static Part create(String path, String name, int maxSize) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A file that is not a readable image leaves the bounds at zero or less.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the halved side still reaches maxSize. For 4000 px and
        // maxSize 1000: 4000/2=2000 and 4000/4=1000 pass, 4000/8=500 stops, so decoding at 4 gives
        // 1000 px, never below maxSize.
        while (maxSize > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize > 0 && longer > maxSize) {
            float scale = (float) maxSize / longer;
            // Math.max(1, …) keeps a very thin picture from scaling to a zero width or height.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        try {
            File file = File.createTempFile("upload", ".jpg");
            OutputStream os = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } finally {
                os.close();
            }
            return new FilePart(name, file, "image/jpeg", true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
