package com.cybetec.network.download;

/**
 * Progress of one download in percent (0 to 100), told on the downloading thread.
 */
public interface DownloadProgressListener {
    void onProgress(int progress);
}
