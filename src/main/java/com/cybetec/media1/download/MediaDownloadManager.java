/*
 * Runs one background download thread per data id and keeps the persisted MediaDownloads list in
 * step with what has finished. Items go into the list when requested and get their file when the
 * thread succeeds; a failed download takes its item back out. Threads post their start, progress
 * and finish to the main thread through a Handler, where ProgressListeners with a matching key are
 * told. mSyncObject guards the thread map, the listener list and the save on success, because
 * worker threads and the main thread reach them together.
 */
package com.cybetec.media1.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cybetec.NewManager;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.network.download.DownloadProgressListener;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.download.ProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaDownloadManager {
    public interface OnChangeListener {
        void onDownloadsChanged();
    }

    private final Object                            mSyncObject                         = new Object();
    private File                                    mDownloadDirectory;

    private List<ProgressListener>                  mDownloadProgressListeners          = new ArrayList<ProgressListener>();

    private MediaDownloads                          mDownloads;
    private OnChangeListener                        mListener;
    
    /**
     * Maps data id to its running download; an entry means a download is in progress and blocks
     * duplicates.
     */
    private Map<String, MediaDownloadThread>        mDownloadThreads                    = new HashMap<String, MediaDownloadManager.MediaDownloadThread>();

    
    public MediaDownloadManager(File downloadDirectory, OnChangeListener listener) {
        mDownloadDirectory = downloadDirectory;
        mDownloads = new MediaDownloads();
        mListener = listener;
    }

    public void destroy() {
        synchronized (mSyncObject) {
            // Cancelling only flags each thread and closes its client; a thread already finished
            // is not undone.
            for (MediaDownloadThread thread : mDownloadThreads.values()) thread.cancel();
            mDownloadThreads.clear();
        }
    }
    
    /**
     * After the list is checked against the given data, each item without a file is downloaded
     * again quietly, with no message boxes.
     */
    public void checkDatas(Template template, Set<String> datas) {
        mDownloads.checkDatas(template, datas);
        
        for (MediaDownloadItem item : mDownloads.getItems()) {
            if (!item.isDownloaded()) downloadItem(item, false);
        }
    }

    /** Starts a user-requested download of the given data's media tag. */
    public void download(String dataId, int tag, int defaultTag) {
        MediaDownloadItem item = mDownloads.getItem(dataId);
        // Any item already in the list, finished or still running, gets the "done" message instead
        // of a new download.
        if (item != null) {
            NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.DOWNLOAD_DONE, null);
            return;
        }
        
        Data data = NewManager.getInstance().getTemplateModel().getData(dataId);
        
        // A tag of -1 means pick one: for example tag -1 with default 5 uses 5, and tag -1 with
        // default -1 uses the data's first media tag; if that is also -1 nothing is downloaded.
        if (tag == -1) {
            if (defaultTag == -1) tag = data.getFirstMediaTag();
            else tag = defaultTag;
        }
        
        if (tag != -1) {
            item = new MediaDownloadItem(data, tag);
            mDownloads.addItem(item);
            downloadItem(item, true);
        }
    }

    /** Removes a download and cancels it if still running. */
    public void deleteDownloaded(String dataId) {
        // The thread is cancelled only when the list really held the item, and listeners are told
        // only then.
        if (mDownloads.removeItem(dataId)) {
            synchronized (mSyncObject) {
                MediaDownloadThread thread = mDownloadThreads.get(dataId);
                if (thread != null) thread.cancel();
                
                mDownloadThreads.remove(dataId);
            }
            
            mListener.onDownloadsChanged();
        }
    }

    private void downloadItem(MediaDownloadItem item, boolean fromUser) {
        // With no download directory nothing starts, although download has already added the item
        // to the list.
        if (mDownloadDirectory == null) return;
        
        synchronized (mSyncObject) {
            // A second request for an id that already has a thread returns without starting
            // another one.
            if (mDownloadThreads.containsKey(item.dataId)) return;
            
            MediaDownloadThread thread = new MediaDownloadThread(item, fromUser);
            mDownloadThreads.put(item.dataId, thread);
            thread.start();
        }
        
        if (fromUser) NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.DOWNLOAD_STARTED, null);
        mListener.onDownloadsChanged();
    }

    // ===========================================================
    // Getters
    // ===========================================================

    public MediaDownloads getDownloads() {
        return mDownloads;
    }

    public void shuffle() {
        if (mDownloads.shuffle()) mListener.onDownloadsChanged();
    }
    
    public String getDownloadSize(String dataId) {
        MediaDownloadItem di = mDownloads.getItem(dataId);
        if (di != null) {
            return di.formatFileSize();
        }
        return null;
    }

    /**
     * True as soon as the item is in the list, even while its file is still downloading.
     */
    public boolean isDownloaded(String dataId) {
        return mDownloads.getItem(dataId) != null;
    }
    
    public boolean isDownloadInProgress(String dataId) {
        synchronized (mSyncObject) {
            return mDownloadThreads.containsKey(dataId);
        }
    }
    
    // ===========================================================
    // Event handling
    // ===========================================================

    public void addDownloadProgressListener(ProgressListener listener) {
        synchronized (mSyncObject) {
            mDownloadProgressListeners.add(listener);
            
            // A listener added during a download gets the latest progress value at once instead of
            // waiting for the next update.
            MediaDownloadThread thread = mDownloadThreads.get(listener.key);
            if (thread != null) listener.progress(thread.getCurrentProgress());
        }
    }

    public void removeDownloadProgressListener(ProgressListener listener) {
        synchronized (mSyncObject) {
            mDownloadProgressListeners.remove(listener);
        }
    }

    /**
     * Worker that downloads one item while posting events to the main looper: what 0 means
     * started, 1 means progress with the value in arg1, and 2 means finished with arg1 set to 1 on
     * success and -1 on failure.
     */
    private class MediaDownloadThread extends Thread implements Handler.Callback {
        private MediaDownloadItem mItem;
        
        private boolean mIsCanceled;
        private HttpDownloadClient mClient;
        private boolean mFromUser;
        
        private Handler mHandler;
        private int mCurrentProgress;
        
        MediaDownloadThread(MediaDownloadItem item, boolean fromUser) {
            mItem = item;
            mFromUser = fromUser;
            mHandler = new Handler(Looper.getMainLooper(), this);
        }
        
        @Override
        public void run() {
            onStarted();
            
            mClient = new HttpDownloadClient();
            mClient.setFileName(mItem.getId());
            mClient.setProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(int progress) {
                    MediaDownloadThread.this.onProgress(progress);
                }
            });
            
            // The URL comes from the item's data and tag; the file is named after the item id
            // inside the download directory.
            mClient.setUrl(mItem.getUrl());
            mClient.setPath(mDownloadDirectory.getPath());

            DownloadResult result = mClient.downloadFile();
            mClient.destroy();
            mClient = null;
            
            if (result.success && result.file != null) onSuccess(result.file);
            else onError();
        }

        private void onStarted() {
            mHandler.sendMessage(mHandler.obtainMessage(0, mItem));
        }

        private void onProgress(int progress) {
            mCurrentProgress = progress;
            mHandler.sendMessage(mHandler.obtainMessage(1, mCurrentProgress, 0, mItem));
        }

        private void onSuccess(File file) {
            // A cancelled download sends no finish event and does not touch the list.
            if (mIsCanceled) return;
            
            synchronized (mSyncObject) {
                mItem.file = file;
                // Saving inside the lock keeps the stored list in step with the file just set.
                mDownloads.save();

                mDownloadThreads.remove(mItem.getId());
            }

            mHandler.sendMessage(mHandler.obtainMessage(2, 1, 0, mItem));
        }

        private void onError() {
            if (mIsCanceled) return;
            
            synchronized (mSyncObject) {
                // Only the thread still registered for this id may remove the item, so a thread
                // that was replaced or removed does not delete the newer entry.
                if (mDownloadThreads.get(mItem.getId()) != this) return;
                mDownloadThreads.remove(mItem.getId());
                mDownloads.removeItem(mItem.getId());
            }
            
            mHandler.sendMessage(mHandler.obtainMessage(2, -1, 0, mItem));
        }
        
        void cancel() {
            mIsCanceled = true;
            // Closing the client ends a transfer already under way; before run creates the client,
            // or after it finishes, only the flag is set.
            if (mClient != null) mClient.destroy();
        }
        
        int getCurrentProgress() {
            return mCurrentProgress;
        }
        
        @Override
        public boolean handleMessage(Message msg) {
            MediaDownloadItem item = (MediaDownloadItem) msg.obj;
            
            synchronized (mSyncObject) {
                // Runs on the main thread; only listeners whose key equals this item's id are
                // notified.
                for (ProgressListener listener : mDownloadProgressListeners) {
                    if (listener.key.equals(item.getId())) {
                        if (msg.what == 0) listener.started();
                        else if (msg.what == 1) listener.progress(msg.arg1);
                        else if (msg.what == 2) listener.finished();
                    }
                }
            }
            
            // Only failures change the visible list here, and the failure message appears only for
            // downloads the user started.
            if (msg.what == 2 && msg.arg1 < 0) {
                if (mFromUser) NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.DOWNLOAD_FAILED, null);
                mListener.onDownloadsChanged();
            }
            
            return true;
        }
    }
}
