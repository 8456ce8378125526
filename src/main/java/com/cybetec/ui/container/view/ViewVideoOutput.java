/*
 * Renders MediaManager's video on a surface with a loading overlay. The surface measures itself to
 * the player's aspect ratio and is centred. Surface creation binds this object to MediaManager as
 * the video holder and destruction unbinds it, so getHolder is null whenever no surface exists.
 * The loading icon starts hidden and is switched through showLoadingIcon from the holder callback.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.R;
import com.cybetec.media1.MediaManager;
import com.cybetec.media1.VideoHolderCallback;

public class ViewVideoOutput extends FrameLayout implements SurfaceHolder.Callback, VideoHolderCallback {

    private boolean         mInFocus;
    private View            mLoadingIcon;
    private SurfaceHolder   mHolder;

    public ViewVideoOutput(Context context) {
        super(context);

        SurfaceView surfaceView = new SurfaceView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                // Player size is 0 until known, and then the default measured size is used
                // unchanged.
                int videoWidth = MediaManager.getInstance().getPlayerWidth();
                int videoHeight = MediaManager.getInstance().getPlayerHeight();

                int width = getDefaultSize(videoWidth, widthMeasureSpec);
                int height = getDefaultSize(videoHeight, heightMeasureSpec);

                // Fit the player's aspect ratio into the available size
                if (videoWidth > 0 && videoHeight > 0) {
                    // Ratios are compared by cross-multiplying. For 1920x1080 video in a 1000x1000
                    // space, 1920*1000 > 1000*1080, so height becomes 1000*1080/1920 = 562. In the
                    // opposite case the width shrinks instead.
                    if (videoWidth * height > width * videoHeight) {
                        height = width * videoHeight / videoWidth;
                    } else if (videoWidth * height < width * videoHeight) {
                        width = height * videoWidth / videoHeight;
                    }
                }

                setMeasuredDimension(width, height);
            }
        };

        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(params);
        surfaceView.getHolder().addCallback(this);
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        // Index 0 keeps the surface beneath the loading icon.
        addView(surfaceView, 0, params);

        mLoadingIcon = LayoutInflater.from(context).inflate(R.layout.waiting_dialog, this, false);
        mLoadingIcon.findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
        addView(mLoadingIcon, params);
        showLoadingIcon(false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is stored before binding so MediaManager can get it through getHolder.
        mHolder = holder;
        MediaManager.getInstance().bindVideoHolder(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unbinding happens before the holder is cleared.
        MediaManager.getInstance().unbindVideoHolder(this);
        mHolder = null;
    }

    @Override
    public SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public void showLoadingIcon(boolean show) {
        mLoadingIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
