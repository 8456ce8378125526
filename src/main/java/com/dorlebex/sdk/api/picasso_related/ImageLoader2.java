/*
 * Loads bitmaps from web addresses or files into image views on a pool of two worker threads, and
 * hands each result back on the main thread. A caller builds a Request with load, sets its size,
 * crop, rounding and fade, then calls into, which first looks in a memory cache keyed by source
 * and options. The pending map links each view to its latest request under its own lock. show
 * applies a bitmap only while its request is still the one the view waits for, so a view reused
 * for another item keeps the newer image. Decoded, resized and rounded bitmaps are cached, so a
 * later request with the same key skips decoding.
 */
package com.dorlebex.sdk.api.picasso_related;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.dorlebex.sdk.api.general.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an item's image (a web address or a file) into an image view, off the main thread, with
 * an optional size, center crop and rounded corners. Loaded images are kept in a memory cache. A
 * view that gets a newer request drops the answer of an older one.
 */
public class ImageLoader2
{
    private static final String TAG = ImageLoader2.class.getSimpleName();
    /**
     * Connect and read time limits, each in milliseconds: 15000 ms is 15 seconds.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Length of the fade in, in milliseconds.
     */
    private static final long FADE_DURATION = 200;
    /**
     * The single loader, created lazily in getLoader under the class lock.
     */
    private static ImageLoader2 instance;

    /**
     * Two worker threads decode at once; further requests wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The cap counts bytes, 8 * 1024 * 1024 = 8,388,608 in all; an ARGB_8888 bitmap of 216x216
     * costs 216 * 216 * 4 = 186,624 bytes, so about 44 of them fit before the least recently used
     * ones are evicted.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024)
    {
        @Override
        protected int sizeOf(String key, Bitmap value)
        {
            // Measures entries in bytes so the limit above is a memory size, not an entry count.
            return value.getByteCount();
        }
    };
    /** The request each view waits for. */
    private final Map<ImageView, Request> pending = new WeakHashMap<>();

    private ImageLoader2()
    {
    }

    /**
     * synchronized, so two first calls on different threads still create one loader.
     */
    public static synchronized ImageLoader2 getLoader(Context context)
    {
        if (instance == null)
            instance = new ImageLoader2();
        return instance;
    }

    /**
     * Same as getLoader.
     */
    public static ImageLoader2 with(Context context)
    {
        return getLoader(context);
    }

    /** A request for the image at a web address (or a file path). */
    public Request load(String url)
    {
        // Exactly one of url and file is set; decode checks file first.
        return new Request(url, null);
    }

    public Request load(File file)
    {
        return new Request(null, file);
    }

    /**
     * An inner class, so each request reaches its loader's cache, executor and pending map. Set
     * every option before calling into, because key() reads them at once and decode() reads them
     * later on a worker thread.
     */
    public class Request
    {
        private final String url;
        private final File file;
        private RoundedCornersTransform transform;
        /**
         * Zero means no resize; decode resizes only when both are above zero.
         */
        private int width, height;
        private boolean centerCrop;
        /**
         * Used only for images decoded after a cache miss; a cache hit is always shown without
         * animation.
         */
        private boolean fade = true;

        Request(String url, File file)
        {
            this.url = url;
            this.file = file;
        }

        /** Rounds the image's corners. */
        public Request transform(RoundedCornersTransform transform)
        {
            this.transform = transform;
            return this;
        }

        /** Resizes the image to this size (see centerCrop()). */
        public Request resize(int width, int height)
        {
            this.width = width;
            this.height = height;
            return this;
        }

        /** With a size: scales the image to cover it and crops what overflows. */
        public Request centerCrop()
        {
            centerCrop = true;
            return this;
        }

        /** Shows the image at once, without the fade in. */
        public Request noFade()
        {
            fade = false;
            return this;
        }

        /** Loads the image into the view. */
        public void into(final ImageView view)
        {
            // Computed once so the lookup here and the store after decoding use the same string.
            final String key = key();
            Bitmap cached = cache.get(key);
            synchronized (pending)
            {
                // Registers this request as the view's latest before anything is shown, so a cache
                // hit passes the check in show, and an older request still running for this view
                // is dropped when it finishes.
                pending.put(view, this);
            }
            // A hit is shown at once on the calling thread, which must be the main thread because
            // it changes the view.
            if (cached != null)
            {
                show(view, cached, false);
                return;
            }
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on a worker thread. On null the view keeps its current image and its
                    // pending entry stays.
                    final Bitmap bitmap = decode();
                    if (bitmap == null)
                        return;
                    // Cached even when the view has moved on to another request, so a later
                    // request for the same key finds it.
                    cache.put(key, bitmap);
                    // Posted to the main looper, because Android views may only be changed on the
                    // main thread.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            show(view, bitmap, fade);
                        }
                    });
                }
            });
        }

        /**
         * Applies a bitmap only if this request is still the view's latest, then removes the entry
         * so it is applied once.
         */
        private void show(ImageView view, Bitmap bitmap, boolean animate)
        {
            synchronized (pending)
            {
                // An identity check: any later into on the same view replaced the entry, so this
                // result is dropped.
                if (pending.get(view) != this)
                    return;
                pending.remove(view);
            }
            // Set outside the lock; show runs on the main thread only, so the check above and this
            // step cannot interleave with another show.
            view.setImageBitmap(bitmap);
            if (animate)
            {
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(FADE_DURATION);
                view.startAnimation(fadeIn);
            }
        }

        private String key()
        {
            return (file != null ? file.getAbsolutePath() : url) + "|" + width + "x" + height + "|" + centerCrop
                + "|" + (transform != null ? transform.key() : "");
        }

        /**
         * Picks the source in this order: file, http or https address, else a local path. Any
         * exception is logged and gives null.
         */
        private Bitmap decode()
        {
            try
            {
                Bitmap bitmap;
                if (file != null)
                {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
                else if (url.startsWith("http://") || url.startsWith("https://"))
                {
                    // Both limits apply, so one request can take up to 15 s to connect and 15 s
                    // per read.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    try
                    {
                        InputStream in = connection.getInputStream();
                        try
                        {
                            // Returns null when the data is not a decodable image.
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        finally
                        {
                            // Closed in finally, so the stream is closed even when decoding
                            // throws.
                            in.close();
                        }
                    }
                    finally
                    {
                        // The connection is released on success and on failure.
                        connection.disconnect();
                    }
                }
                else
                {
                    bitmap = BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring(7) : url);
                }
                // Stops before resize and transform, which need a bitmap.
                if (bitmap == null)
                    return null;
                // Both must be positive: resize(300, 0) keeps the decoded size.
                if (width > 0 && height > 0)
                    bitmap = resize(bitmap);
                // Rounds after resizing, so the radius applies at the final pixel size.
                return transform != null ? transform.transform(bitmap) : bitmap;
            }
            catch (Exception ex)
            {
                Logger.error(TAG, "Could not load " + (file != null ? file : url) + ": " + ex.getMessage());
                return null;
            }
        }

        /**
         * Without centerCrop the image is stretched to exactly width by height, ignoring its
         * aspect ratio.
         */
        private Bitmap resize(Bitmap source)
        {
            if (!centerCrop)
                return Bitmap.createScaledBitmap(source, width, height, true);
            // The larger ratio makes the image cover the target. For a 400x200 source and a
            // 100x100 target the ratios are 0.25 and 0.5, so scale is 0.5. The crop is min(400,
            // 200) by min(200, 200) = 200x200, taken from left 100, top 0, then scaled to 100x100.
            float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
            // min keeps a rounded-up size from going past the source's edge.
            int cropWidth = Math.min(source.getWidth(), Math.round(width / scale));
            int cropHeight = Math.min(source.getHeight(), Math.round(height / scale));
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2,
                (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
            return Bitmap.createScaledBitmap(cropped, width, height, true);
        }
    }
}
