package com.cybetec.util.uri;

import android.net.Uri;

import java.util.Locale;

/**
 * A link from a page sorted by what opening it does.
 */
public class UrlLink {

    /** Web page: the internet page or the browser. */
    public static final int WEB = 0;
    /** tel: a phone call. */
    public static final int CALL = 1;
    /** Another app's link (mailto:, sms:, market:, geo: and other schemes), opened outside. */
    public static final int EXTERNAL_APP = 2;
    /** "browser:" followed by a web link: always the browser. */
    public static final int BROWSER = 3;
    /** A document or package file (pdf, office, apk), handed to the apps that open it. */
    public static final int DOCUMENT = 4;
    /** A video file or stream. */
    public static final int VIDEO = 5;
    /** Another template: the cybetec scheme or a link to a template zip. */
    public static final int TEMPLATE = 6;
    /** app://package: starts that installed app. */
    public static final int APP = 7;
    /** cmd: a command of the engine. */
    public static final int COMMAND = 8;

    private static final String[] DOCUMENT_EXTENSIONS = {".pdf", ".doc", ".docx", ".xls", ".xlsx",
            ".ppt", ".pptx", ".apk"};

    private final int mType;
    private final String mUrl;
    private final Uri mUri;

    private UrlLink(int type, String url) {
        mType = type;
        mUrl = url;
        mUri = Uri.parse(url);
    }

    /**
     * The link with its type, or null for an empty link or one without a scheme.
     */
    public static UrlLink create(String link) {
        if (link == null) {
            return null;
        }
        link = link.trim();
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        if (link.length() == 0 || scheme == null) {
            return null;
        }
        scheme = scheme.toLowerCase(Locale.US);
        String path = uri.getPath() != null ? uri.getPath().toLowerCase(Locale.US) : "";

        if (scheme.equals("tel")) {
            return new UrlLink(CALL, link);
        } else if (scheme.equals("cmd")) {
            return new UrlLink(COMMAND, link);
        } else if (scheme.equals("app")) {
            return new UrlLink(APP, link);
        } else if (scheme.equals("cybetec") || path.endsWith("template.zip")) {
            return new UrlLink(TEMPLATE, link);
        } else if (scheme.equals("browser")) {
            String url = link.substring(link.indexOf(':') + 1);
            return url.length() > 0 ? new UrlLink(BROWSER, url) : null;
        } else if (scheme.equals("http") || scheme.equals("https") || scheme.equals("rtsp")) {
            if (UriUtils.isVideoUri(uri)) {
                return new UrlLink(VIDEO, link);
            }
            for (String ext : DOCUMENT_EXTENSIONS) {
                if (path.endsWith(ext)) {
                    return new UrlLink(DOCUMENT, link);
                }
            }
            return new UrlLink(WEB, link);
        }
        return new UrlLink(EXTERNAL_APP, link);
    }

    public int getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public Uri getUri() {
        return mUri;
    }
}
