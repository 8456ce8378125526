/*
 * Builds a full-screen splash view that either plays a raw video resource or shows a
 * center-cropped drawable, picking a resource variant from the screen ratio reported by
 * DeviceUtils. The constructor chooses the path: video only when animation is requested and a raw
 * resource named anim_bg exists. The inner video view opens its MediaPlayer when its surface is
 * created, starts playback once prepared, and releases the player when the surface is destroyed.
 * Completion and playback errors both end in onAnimFinished. Callers pass a completion listener to
 * setAnimCompleteListener, which stores it while the video runs or fires it at once.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cybetec.util.CompleteListener;
import com.cybetec.util.device.DeviceUtils;

public class SplashScreen extends FrameLayout {
    /**
     * Waiting completion callback; it is nulled after firing, so onAnimFinished and delete each
     * run it at most once.
     */
    private CompleteListener mListener;
    /**
     * Set only when the video view is created, and cleared in onAnimFinished only when no listener
     * was waiting; setAnimCompleteListener uses it to choose between storing and firing.
     */
    private boolean mIsBeingAnimation;
    private boolean mIsAnimated;

    public SplashScreen(Context context, boolean isAnimated) {
        super(context);

        // getIdentifier returns 0 when no such resource exists, so a missing anim_bg falls back to
        // the static splash even when animation was requested.
        int animBg = getResources().getIdentifier("anim_bg", "raw", context.getPackageName());
        if (isAnimated && animBg != 0) {
            createAnimateSplash(context, animBg);
        } else {
            createStaticSplash();
        }
    }

    /**
     * Uses the base "splash" drawable or a ratio-specific variant of it, and uses "bg" only when
     * no "splash" drawable exists.
     */
    private void createStaticSplash() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));

        int bgId = getDrawableId("splash", 0);

        if (bgId != 0) {
            int bestBgId = bgId;

            float screenRatio = DeviceUtils.getScreenRatio(getContext());
            // Ratios up to 1.550 that are not below 1.0 keep the base splash.
            if (screenRatio < 1.0f) { // is landscape
                bestBgId = getDrawableId("splash_landscape", bgId);
            } else if (screenRatio > 1.550f) {
                // With both variants present, a ratio of 1.7 picks splash_1_775 (>= 1.6875) and
                // 1.65 picks splash_1_6. With only splash_1_775 present, the cut-over drops to
                // 1.6375, so 1.65 picks it while 1.6 keeps splash.
                int bestBgId1_6 = getDrawableId("splash_1_6", 0);
                int bestBgId1_775 = getDrawableId("splash_1_775", 0);
                if (bestBgId1_6 != 0) {
                    bestBgId = bestBgId1_6;
                    if (bestBgId1_775 != 0 && screenRatio >= 1.6875f) {
                        bestBgId = bestBgId1_775;
                    }
                } else {
                    if (bestBgId1_775 != 0 && screenRatio >= 1.6375f) {
                        bestBgId = bestBgId1_775;
                    }
                }
            }

            imageView.setImageResource(bestBgId);
        } else {
            imageView.setImageResource(getDrawableId("bg", 0));
        }
    }

    /**
     * Returns defaultVal instead of 0 for a missing drawable, so callers can chain fallbacks, as
     * with splash_landscape falling back to splash.
     */
    private int getDrawableId(String name, int defaultVal) {
        int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        return id == 0 ? defaultVal : id;
    }

    private int getRawId(String name, int defaultVal) {
        int id = getResources().getIdentifier(name, "raw", getContext().getPackageName());
        return id == 0 ? defaultVal : id;
    }

    /**
     * Below ratio 1.0 it uses anim_bg_land, and above 1.55 it uses anim_bg_long; each falls back
     * to the anim_bg id passed in.
     */
    private void createAnimateSplash(Context context, int resId) {
        int bestBgId = resId;

        float screenRatio = DeviceUtils.getScreenRatio(context);
        if (screenRatio < 1.0f) { // is landscape
            bestBgId = getRawId("anim_bg_land", resId);
        } else if (screenRatio > 1.550f) {
            bestBgId = getRawId("anim_bg_long", resId);
        }

        // An android.resource URI built from the numeric id lets MediaPlayer read the raw file
        // from the app's own package.
        Uri path = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + bestBgId);

        MyVideoView vv = new MyVideoView(getContext(), path);
        addView(vv);

        // Only this path sets the flags; on the static path they stay false, so any listener
        // passed later fires immediately.
        mIsAnimated = true;
        mIsBeingAnimation = true;
    }

    /**
     * A SurfaceView that owns the splash MediaPlayer and sizes itself to cover its parent,
     * cropping the video while keeping its aspect ratio.
     */
    class MyVideoView extends SurfaceView implements SurfaceHolder.Callback,
            MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnCompletionListener {

        Uri uri;
        MediaPlayer player;

        int videoWidth;
        int videoHeight;

        MyVideoView(Context context, Uri uri) {
            super(context);
            this.uri = uri;
            getHolder().addCallback(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Until the player reports a video size, normal SurfaceView measuring applies.
            if (videoWidth > 0 && videoHeight > 0) {
                int w = getDefaultSize(videoWidth, widthMeasureSpec);
                int h = getDefaultSize(videoHeight, heightMeasureSpec);
                int w2;
                int h2;
                int dx = 0;
                int dy = 0;
                // Compares aspect ratios by cross-multiplying. For a 1080x1920 video in a
                // 1080x2340 box, 1080*2340 - 1080*1920 > 0, so the height is matched: scale
                // 1.21875, w2 = 1316, dx = (1080 - 1316) / 2 = -118.
                if (videoWidth * h - w * videoHeight > 0) {
                    // crop video on left and right sides
                    float scale = (float) h / (float) videoHeight;
                    w2 = (int) (scale * (float) videoWidth);
                    dx = (w - w2) / 2;
                    h2 = h;
                } else {
                    // crop video on top and bottom sides
                    float scale = (float) w / (float) videoWidth;
                    h2 = (int) (scale * (float) videoHeight);
                    dy = (h - h2) / 2;
                    w2 = w;
                }

                // Scrolling the parent by (-dx, -dy) centres the oversized child; with dx = -118,
                // the content shifts 118 px left, cropping equally on both sides.
                SplashScreen.this.scrollTo(-dx, -dy);
                setMeasuredDimension(w2, h2);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        /**
         * Runs from surfaceCreated, so the holder given to setDisplay already has a surface, and
         * playback begins in onPrepared. An exception here is only printed and never reaches
         * onAnimFinished.
         */
        void openVideo() {
            player = new MediaPlayer();

            try {
                player.setDataSource(getContext(), uri);
                player.setOnVideoSizeChangedListener(this);
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);

                player.setDisplay(getHolder());

                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Stores the reported size so that onMeasure can crop to it, and fixes the surface
            // buffer to the video's size.
            videoHeight = height;
            videoWidth = width;
            getHolder().setFixedSize(videoWidth, videoHeight);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int w, int h) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openVideo();
        }

        /**
         * Each destroyed surface releases its player; a new surface calls openVideo again and
         * creates a fresh player that restarts the video.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (player != null) {
                player.release();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            onAnimFinished();
        }

        /**
         * A playback error also ends the splash; returning true marks the error as handled, so
         * MediaPlayer does not also call onCompletion.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onAnimFinished();
            return true;
        }
    }

    /**
     * Posts to the view's queue, so the listener and flags are touched on the UI thread; it fires
     * and clears a waiting listener, or else records that the animation has ended.
     */
    private void onAnimFinished() {
        post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.complete();
                    mListener = null;
                } else {
                    mIsBeingAnimation = false;
                }
            }
        });
    }

    /**
     * Stores the listener while the video runs, replacing any earlier one; otherwise it calls the
     * listener immediately.
     */
    public void setAnimCompleteListener(CompleteListener listener) {
        if (mIsBeingAnimation) {
            mListener = listener;
        } else {
            listener.complete();
        }
    }

    /**
     * Fires a stored listener at once, so a caller removing the splash before the video ends still
     * gets its callback exactly once.
     */
    public void delete() {
        if (mListener != null) {
            mListener.complete();
            mListener = null;
        }
    }

    public boolean isAnimated() {
        return mIsAnimated;
    }
}
