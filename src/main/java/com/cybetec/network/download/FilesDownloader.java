package com.cybetec.network.download;

import com.cybetec.model.FileUrl;
import com.cybetec.util.thread.BackgroundMultiThread;

import java.util.List;

/**
 * Downloads the files a template links to (sounds and others), one after another on its own
 * thread, each under its name in the folder.
 */
public class FilesDownloader {

    private final BackgroundMultiThread mThread;

    public FilesDownloader() {
        mThread = new BackgroundMultiThread();
        mThread.start(false);
    }

    public void downloadFiles(List<FileUrl> fileUrls, final String path) {
        for (final FileUrl fileUrl : fileUrls) {
            mThread.performTask(new Runnable() {
                @Override
                public void run() {
                    HttpDownloadClient client = new HttpDownloadClient();
                    client.setUrl(fileUrl.url);
                    client.setPath(path);
                    client.setFileName(fileUrl.name);
                    client.downloadFile();
                }
            }, null);
        }
    }

    public void cancelCurrentTasks() {
        mThread.cancelCurrentTasks();
    }

    public void dead() {
        mThread.dead();
    }
}
