package com.cybetec.network.client.part;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.net.URLConnection;

/**
 * A video file sent as it is, when it is no longer than the allowed length.
 */
public class VideoPart {

    /**
     * The part for the video at path, sent under the field name; null when the file is missing or
     * longer than maxLength seconds.
     */
    public static Part create(String path, String name, int maxLength) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null && maxLength > 0 && Long.parseLong(duration) > maxLength * 1000L) {
                return null;
            }
        } catch (RuntimeException e) {
            // no length known: the file is sent as it is
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
        String type = URLConnection.guessContentTypeFromName(path);
        return new FilePart(name, new File(path), type != null ? type : "video/mp4", false);
    }
}
