package com.cybetec.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.cybetec.NewManager;
import com.cybetec.model.ScreenPicture;
import com.cybetec.network.download.ImagesDownloader;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.image.BitmapLoader;
import com.cybetec.util.image.MovieBody;
import com.cybetec.util.thread.BackgroundThread;

import java.io.File;

/**
 * Loads a picture of the template for a view: a bitmap (or a movie for animated pictures) decoded
 * off the UI thread, then handed to the listeners on it. A picture not downloaded yet is loaded
 * when its download ends.
 */
public class ImageLoader {

    public interface OnDrawableUpdated {
        void onUpdate(BitmapDrawable drawable);
    }

    public interface OnMovieUpdated {
        void onUpdate(MovieBody movie);
    }

    private final ScreenPicture mPicture;
    private final int mScaleType;
    private final int mRoundCorners;

    private OnDrawableUpdated mListener;
    private OnMovieUpdated mMovieListener;
    private CreationMonitor mMonitor;
    private BackgroundThread mThread;
    private boolean mInOriginalThread;

    private BitmapDrawable mDrawable;
    private MovieBody mMovie;
    private ImagesDownloader.ImageUpdateListener mDownloadListener;
    private boolean mDestroyed;

    public ImageLoader(ScreenPicture picture, int scaleType, int roundCorners) {
        mPicture = picture;
        mScaleType = scaleType;
        mRoundCorners = roundCorners;
    }

    public void setListener(OnDrawableUpdated listener) {
        mListener = listener;
    }

    public void setMovieListener(OnMovieUpdated listener) {
        mMovieListener = listener;
    }

    /**
     * The first load runs as a task of the page's creation thread and counts on its monitor.
     */
    public void setMonitor(CreationMonitor monitor, BackgroundThread thread) {
        mMonitor = monitor;
        mThread = thread;
    }

    /**
     * Loads in the calling thread instead of a background one.
     */
    public void inOriginalThread() {
        mInOriginalThread = true;
    }

    public BitmapDrawable getDrawable() {
        return mDrawable;
    }

    public MovieBody getMovie() {
        return mMovie;
    }

    public void run() {
        if (mPicture == null || mPicture.picture == null) {
            return;
        }
        final BitmapLoader loader = findLoader();
        if (loader == null) {
            // the load after the download runs on a thread of its own, the page's is done by then
            mThread = null;
            waitForDownload();
            return;
        }

        final Result result = new Result();
        final CreationMonitor monitor = mThread != null ? mMonitor : null;
        Runnable load = new Runnable() {
            @Override
            public void run() {
                load(loader, result);
            }
        };
        CompleteListener done = new CompleteListener() {
            @Override
            public void complete() {
                publish(result);
                if (monitor != null) {
                    monitor.decrement();
                }
            }
        };

        if (mInOriginalThread) {
            load.run();
            publish(result);
        } else if (mThread != null) {
            // the monitor counts only the first load, the one of the page's creation
            if (mMonitor != null) {
                mMonitor.increment();
            }
            mThread.addTask(load, done);
            mThread = null;
        } else {
            mMonitor = null;
            new BackgroundThread(load, done).start(true);
        }
    }

    public void destroy() {
        mDestroyed = true;
        if (mDownloadListener != null) {
            NewManager.getInstance().removeImageUpdateListener(mDownloadListener);
            mDownloadListener = null;
        }
        mDrawable = null;
        mMovie = null;
    }

    /**
     * The small copy for small pictures, else the large one; either one when the other is missing.
     */
    private BitmapLoader findLoader() {
        NewManager manager = NewManager.getInstance();
        String hash = mPicture.picture.hash;
        BitmapLoader loader = mPicture.isSmall ? manager.findSmallPicture(hash) : manager.findLargePicture(hash);
        if (loader == null) {
            loader = mPicture.isSmall ? manager.findLargePicture(hash) : manager.findSmallPicture(hash);
        }
        return loader;
    }

    private void waitForDownload() {
        if (mDownloadListener != null) {
            return;
        }
        mDownloadListener = new ImagesDownloader.ImageUpdateListener() {
            @Override
            public void onImageUpdated(File file, boolean updated) {
                NewManager.getInstance().removeImageUpdateListener(this);
                mDownloadListener = null;
                if (!mDestroyed) {
                    run();
                }
            }
        };
        NewManager.getInstance().addImageUpdateListener(mPicture.picture.hash, mDownloadListener);
    }

    private void load(BitmapLoader loader, Result result) {
        result.movie = loader.getMovie();
        if (result.movie == null) {
            result.bitmap = loader.getBitmap(mPicture.width, mPicture.height, mScaleType, mRoundCorners);
        }
    }

    private void publish(Result result) {
        if (mDestroyed) {
            return;
        }
        if (result.movie != null) {
            mMovie = result.movie;
            if (mMovieListener != null) {
                mMovieListener.onUpdate(mMovie);
            }
        } else if (result.bitmap != null) {
            mDrawable = new BitmapDrawable(NewManager.getInstance().getContext().getResources(), result.bitmap);
            if (mListener != null) {
                mListener.onUpdate(mDrawable);
            }
        }
    }

    private static class Result {
        Bitmap bitmap;
        MovieBody movie;
    }
}
