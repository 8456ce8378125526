package com.cybetec.network.download;

/**
 * Told on the main thread when an HttpDownloadClientTask has finished.
 */
public interface HttpDownloadTaskListener {
    void onDownloadFinished(DownloadResult result);
}
