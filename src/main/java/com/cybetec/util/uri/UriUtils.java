package com.cybetec.util.uri;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * URL encoding and the kinds of media links.
 */
public class UriUtils {

    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".m4v", ".webm", ".mkv", ".m3u8", ".mov"};

    /**
     * One URL part encoded as UTF-8 with spaces as %20: "a b&c" gives "a%20b%26c". Null stays null.
     */
    public static String encodeURLComponent(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%7E", "~")
                    .replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A whole URL with its spaces and non-ASCII letters encoded and its structure kept:
     * "http://h/a b?q=é" gives "http://h/a%20b?q=%C3%A9". Existing escapes are kept.
     */
    public static String encodeURL(String url) {
        if (url == null) {
            return null;
        }
        return Uri.encode(url, ":/?#[]@!$&'()*+,;=%~-._");
    }

    /**
     * Decodes %XX escapes and '+' as a space; null stays null.
     */
    public static String decodeURL(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * A link to a video file or stream the player opens itself (by extension, or rtsp).
     */
    public static boolean isVideoUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        if ("rtsp".equalsIgnoreCase(uri.getScheme())) {
            return true;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        path = path.toLowerCase(Locale.US);
        for (String ext : VIDEO_EXTENSIONS) {
            if (path.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A link to a video page shown in a web view: YouTube, Vimeo, or a video file.
     */
    public static boolean isVideoStream(Uri uri) {
        return isYoutubeVideo(uri) || isVimeoVideo(uri) || isVideoUri(uri);
    }

    public static boolean isYoutubeVideo(Uri uri) {
        String host = host(uri);
        return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com")
                || host.equals("youtube-nocookie.com") || host.endsWith(".youtube-nocookie.com");
    }

    public static boolean isVimeoVideo(Uri uri) {
        String host = host(uri);
        return host.equals("vimeo.com") || host.endsWith(".vimeo.com");
    }

    private static String host(Uri uri) {
        String host = uri != null ? uri.getHost() : null;
        return host != null ? host.toLowerCase(Locale.US) : "";
    }
}
