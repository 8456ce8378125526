package com.cybetec.network.download;

import com.cybetec.util.CompleteListener;
import com.cybetec.util.thread.BackgroundThread;
import com.cybetec.util.thread.IThread;

/**
 * Runs an HttpDownloadClient on a background thread and tells the listener on the main thread.
 */
public class HttpDownloadClientTask implements Runnable, CompleteListener, IThread {

    private final HttpDownloadClient mClient;
    private HttpDownloadTaskListener mListener;
    private DownloadResult mResult;
    private volatile boolean mCanceled;

    public HttpDownloadClientTask(HttpDownloadClient client) {
        mClient = client;
    }

    public void start(HttpDownloadTaskListener listener) {
        mListener = listener;
        new BackgroundThread(this, this).start(true);
    }

    @Override
    public void run() {
        mResult = mClient.downloadArchive();
    }

    @Override
    public void complete() {
        if (!mCanceled && mListener != null) {
            mListener.onDownloadFinished(mResult);
        }
    }

    /**
     * Stops the download; the listener is not told.
     */
    @Override
    public void cancelCurrentTasks() {
        mCanceled = true;
        mClient.destroy();
    }

    /**
     * Lets a running download finish, without telling the listener.
     */
    @Override
    public void dead() {
        mCanceled = true;
    }
}
