package com.cybetec.network.download;

import android.os.Handler;
import android.os.Looper;

import com.cybetec.model.LoadPicture;
import com.cybetec.util.LogSystem;
import com.cybetec.util.thread.pool.BackgroundThreadPool;
import com.cybetec.util.thread.pool.PoolTask;
import com.cybetec.util.thread.pool.PoolTaskList;
import com.cybetec.util.thread.pool.PoolTaskListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the template's pictures (each a zip named by its hash, unpacked into its folder) on a
 * few threads, and tells the listeners of each hash on the main thread when it has arrived.
 */
public class ImagesDownloader {

    private static final int THREADS = 3;

    /**
     * Told on the main thread that the picture's file is in place.
     */
    public interface ImageUpdateListener {
        void onImageUpdated(File file, boolean updated);
    }

    /**
     * Told once a set of pictures is ready; 0 means success.
     */
    public interface DownloadFinishListener {
        void onFinished(int code);
    }

    private final BackgroundThreadPool<DownloadResult, PictureTask> mPool;
    private final Map<String, List<ImageUpdateListener>> mListeners = new HashMap<String, List<ImageUpdateListener>>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ImagesDownloader() {
        mPool = new BackgroundThreadPool<DownloadResult, PictureTask>(new PoolTaskList<PictureTask>(), THREADS, true);
        mPool.setTaskListener(new PoolTaskListener<DownloadResult, PictureTask>() {
            @Override
            public void onTaskFinished(final DownloadResult result, final PictureTask task) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPictureFinished(result, task.picture);
                    }
                });
            }
        });
    }

    /**
     * Queues the pictures, each with its url and target folder set.
     */
    public void downloadImages(List<LoadPicture> pictures) {
        if (pictures == null || pictures.isEmpty()) {
            return;
        }
        List<PictureTask> tasks = new ArrayList<PictureTask>();
        for (LoadPicture picture : pictures) {
            if (picture.url != null && picture.path != null) {
                tasks.add(new PictureTask(picture));
            }
        }
        mPool.runTaskList(tasks);
    }

    /**
     * True while the picture of the hash (either size) is being written.
     */
    public boolean isNowDownloading(String hash) {
        return mPool.isNowRunning(new HashKey(hash));
    }

    public void addImageListener(String hash, ImageUpdateListener listener) {
        synchronized (mListeners) {
            List<ImageUpdateListener> list = mListeners.get(hash);
            if (list == null) {
                list = new ArrayList<ImageUpdateListener>();
                mListeners.put(hash, list);
            }
            list.add(listener);
        }
    }

    public void removeImageListener(ImageUpdateListener listener) {
        synchronized (mListeners) {
            for (List<ImageUpdateListener> list : mListeners.values()) {
                list.remove(listener);
            }
        }
    }

    /** Drops the pictures still waiting; those being downloaded finish. */
    public void cancelCurrentTasks() {
        mPool.cancelCurrentTasks();
    }

    public void dead() {
        mPool.dead();
    }

    private void onPictureFinished(DownloadResult result, LoadPicture picture) {
        if (!result.success || result.file == null) {
            LogSystem.d("Picture " + picture.hash + " not downloaded: " + result.error);
            return;
        }
        picture.file = result.file;
        List<ImageUpdateListener> listeners;
        synchronized (mListeners) {
            List<ImageUpdateListener> list = mListeners.get(picture.hash);
            listeners = list != null ? new ArrayList<ImageUpdateListener>(list) : null;
        }
        if (listeners != null) {
            // a listener may remove itself while it is told
            for (ImageUpdateListener listener : listeners) {
                listener.onImageUpdated(result.file, result.changed);
            }
        }
    }

    /**
     * Matches a running PictureTask of the same hash.
     */
    private static class HashKey {
        final String hash;

        HashKey(String hash) {
            this.hash = hash;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PictureTask && ((PictureTask) o).picture.hash.equals(hash);
        }

        @Override
        public int hashCode() {
            return hash.hashCode();
        }
    }

    /**
     * Downloads one picture; tasks of the same picture (hash and size) are equal.
     */
    private static class PictureTask implements PoolTask<DownloadResult> {
        final LoadPicture picture;

        PictureTask(LoadPicture picture) {
            this.picture = picture;
        }

        @Override
        public DownloadResult execute() {
            HttpDownloadClient client = new HttpDownloadClient();
            client.setUrl(picture.url);
            client.setPath(picture.path);
            return client.downloadArchive();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof HashKey) {
                return o.equals(this);
            }
            return o instanceof PictureTask && picture.equals(((PictureTask) o).picture);
        }

        @Override
        public int hashCode() {
            return picture.hash.hashCode();
        }
    }
}
