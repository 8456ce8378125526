package com.cybetec.network.download;

import java.io.File;

/**
 * Outcome of a download.
 */
public class DownloadResult {

    /** Code of a download that got no HTTP reply (no connection, a read or write error). */
    public static final int NO_REPLY = -1;

    /** The file is in place: new (changed) or unchanged since the stored etag (304). */
    public boolean success;
    /** New content was stored; false for a 304 reply. */
    public boolean changed;
    /** Etag of the new content, when the server sent one. */
    public String etag;
    /** The stored file (for an archive, its first entry); null when unchanged or failed. */
    public File file;
    /** The HTTP code of a failure, or NO_REPLY. */
    public int errorCode;
    /** What went wrong, for a failure. */
    public String error;

    static DownloadResult failure(int code, String error) {
        DownloadResult result = new DownloadResult();
        result.errorCode = code;
        result.error = error;
        return result;
    }
}
