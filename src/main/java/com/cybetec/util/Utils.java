/*
 * Static helpers used across the app: temp files in the external cache, recursive deletion,
 * converting a keyword into a search regex, byte-size formatting, random values, null-tolerant
 * list copies, launcher intents, stream closing and URI scheme checks. The methods share no state
 * with one another. The two public scale fields are mutable globals that no method here reads.
 */
package com.cybetec.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;

public class Utils {

    public static float sDimensionScale = 1;
    public static float sFontScale = 1;

    /**
     * Creates a uniquely named file in a hidden .temp folder under the external cache. It returns
     * null when creation throws an IOException, so callers must check the result.
     */
    public static File createTempFile(Context context, String prefix, String extension) {
        try {
            File cacheDir = new File(context.getExternalCacheDir(), ".temp");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            return File.createTempFile(prefix, extension, cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory; a null from listFiles skips the children.
     */
    public static void deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        }
        dir.delete();
    }

    /**
     * Builds a case-insensitive regex from a keyword. A leading or trailing '*' drops the word
     * boundary on that side, alwayMatch drops both boundaries, and the remaining text is quoted so
     * it matches literally. For example, "*cat" matches "bobcat" but not "cats". An empty keyword,
     * "*" or "**" yields null.
     */
    public static Pattern configureSearchString(String keyword, boolean alwayMatch) {
        int size = keyword.length();
        if (size <= 0) {
            return null;
        }

        String startTag;
        if (keyword.charAt(0) == '*') {
            startTag = "";
            keyword = keyword.substring(1);
            size--;
        } else if (alwayMatch) {
            startTag = "";
        } else {
            startTag = "\\b";
        }

        // Checked again after each '*' is stripped, so charAt never reads an empty string.
        if (size <= 0) {
            return null;
        }
        String endTag;
        if (keyword.charAt(size - 1) == '*') {
            endTag = "";
            keyword = keyword.substring(0, size - 1);
            size--;
        } else if (alwayMatch) {
            endTag = "";
        } else {
            endTag = "\\b";
        }

        if (size <= 0) {
            return null;
        }

        try {
            return Pattern.compile(startTag + Pattern.quote(keyword) + endTag, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Compares the serialized text, so element order matters. Two nulls count as equal, and a
     * single null never does.
     */
    public static boolean equalJsons(JSONArray array1, JSONArray array2) {
        return array1 == null && array2 == null
                || array1 != null && array2 != null
                    && array1.toString().equals(array2.toString());
    }

    /**
     * Changes unit at 1000 rather than 1024, using String.format in the default locale. For
     * example, 1,000,000 bytes gives "976.6 Kb" and 2,000,000 bytes gives "1.9 Mb".
     */
    public static String formatSizeInBytes(long bytes) {
        String unit;
        double result = bytes / 1024.0;
        if (result < 1000.0) {
            unit = "Kb";
        } else {
            result = result / 1024.0;
            if (result < 1000.0) {
                unit = "Mb";
            } else {
                result = result / 1024.0;
                unit = "Gb";
            }
        }

        return String.format("%.1f", (float) result) + " " + unit;
    }

    public static int getRandomNumber() {
        // Results range from 1 to 100000000 inclusive.
        return new Random().nextInt(100000000) + 1;
    }

    public static double getRandomDouble(double min, double max) {
        // Uniform in [min, max).
        return  min + (new Random()).nextDouble() * (max - min);
    }

    /**
     * Always returns a new mutable list; a null argument gives an empty one.
     */
    public static <T> List<T> createList(List<T> arr) {
        List<T> res = new ArrayList<>();
        if (arr != null) {
            res.addAll(arr);
        }
        return res;
    }

    /**
     * Skips null items, and a null array gives an empty list.
     */
    public static <T, M extends T> List<T> createList(M... arr) {
        List<T> res = new ArrayList<>();
        if (arr != null) {
            for (M item : arr) {
                if (item != null) {
                    res.add(item);
                }
            }
        }
        return res;
    }

    /**
     * Starts from the package's own launch intent; NEW_TASK allows launching from a non-activity
     * context.
     */
    public static Intent createLauncherIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    public static PendingIntent createLauncherPendingIntent(Context context) {
        Intent intent = createLauncherIntent(context);
        return createLauncherPendingIntent(context, intent);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means matching launcher PendingIntents share one
     * slot, with the newest extras replacing older ones.
     */
    public static PendingIntent createLauncherPendingIntent(Context context, Intent intent) {
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent createPushLauncherIntent(Context context, String data) {
        Intent intent = Utils.createLauncherIntent(context);
        // Stores the same payload under two extra keys.
        intent.putExtra("ll", data);
        intent.putExtra("PUSH_RECEIVE_EVENT", data);
        return intent;
    }

    /**
     * Flushes file output streams before closing them. Any exception is printed and swallowed, so
     * the method can be called from finally blocks.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                if (stream instanceof FileOutputStream) {
                    ((FileOutputStream) stream).flush();
                }
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean belongToScheme(URI uri, String schemeName) {
        String scheme = uri.getScheme();
        return scheme != null && scheme.equalsIgnoreCase(schemeName);
    }

    public static boolean belongToScheme(Uri uri, String schemeName) {
        String scheme = uri.getScheme();
        return scheme != null && scheme.equalsIgnoreCase(schemeName);
    }

    /**
     * A case-insensitive text prefix check that needs "://" right after the scheme, so "mailto:x"
     * does not match "mailto".
     */
    public static boolean belongToScheme(String uriLink, String schemeName) {
        return uriLink != null && uriLink.toLowerCase().startsWith(schemeName.toLowerCase() + "://");
    }

    public static String replaceScheme(String uriLink, String toScheme) {
        try {
            String scheme = new URI(uriLink).getScheme();
            if (scheme != null && !toScheme.equalsIgnoreCase(scheme)) {
                uriLink = uriLink.replaceFirst(Pattern.quote(scheme), toScheme);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uriLink;
    }

    public static String buildUrl(String scheme, String host) {
        return scheme + "://" + host;
    }

    public static boolean isColorTransparent(int color) {
        // Alpha is the top byte of an ARGB int, and the mask removes the sign extension from >>.
        // For example, 0x00FFFFFF gives 0 (transparent), while 0x80000000 gives 0x80.
        int alpha = (color >> 24) & 0xFF;
        return alpha == 0;
    }
}
