/*
 * Adds a video surface to the audio player and links it to each new player. The surface holder is
 * kept from surfaceCreated and handed over there, or in onPlayerCreated for a player made later,
 * so the player gets it whichever comes first. When the player learns the video size, the surface
 * is measured again to fit it. mControlsShown tracks whether the controls are visible, so that a
 * tap toggles from the current state whether a tap or the player set it.
 */
package com.cybetec.media;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * An AudioView that also shows the video: a surface fitted to the video's aspect ratio, centred,
 * under the control bar. A tap shows or hides the controls.
 */
public class PlaylistVideoView extends AudioView implements VideoCallbacks, SurfaceHolder.Callback {

	private final SurfaceView mSurfaceView;
	private SurfaceHolder mHolder;
	private boolean mControlsShown = true;

	public PlaylistVideoView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);

		mSurfaceView = new SurfaceView(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Until a player knows the size, 0 makes getDefaultSize take the size from the
				// spec alone.
				int videoWidth = mPlayer != null ? mPlayer.getWidth() : 0;
				int videoHeight = mPlayer != null ? mPlayer.getHeight() : 0;
				int width = getDefaultSize(videoWidth, widthMeasureSpec);
				int height = getDefaultSize(videoHeight, heightMeasureSpec);
				// Fits the video's aspect ratio into the space, e.g. 1920x1080 in 1000x1000 gives
				// 1000x562.
				if (videoWidth > 0 && videoHeight > 0) {
					// Compares the two aspect ratios by cross-multiplying: a video wider than the
					// space keeps the width and shrinks the height.
					if (videoWidth * height > width * videoHeight) {
						height = width * videoHeight / videoWidth;
					} else if (videoWidth * height < width * videoHeight) {
						width = height * videoWidth / videoHeight;
					}
				}
				setMeasuredDimension(width, height);
			}
		};
		mSurfaceView.getHolder().addCallback(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER);
		// Index 0 keeps the surface under the controls.
		addView(mSurfaceView, 0, params);
	}

	@Override
	protected void onPlayerCreated(MyMediaPlayer player) {
		// startPlayer calls this before it opens the player, so the size callback and surface are
		// set in time.
		player.setVideoCallback(this);
		if (mHolder != null) {
			player.setHolder(mHolder);
		}
	}

	@Override
	public void onVideoSizeKnown() {
		// Posted, so the layout request runs on the UI thread whatever thread reports the size.
		post(new Runnable() {
			@Override
			public void run() {
				mSurfaceView.requestLayout();
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mPlayer != null) {
			mPlayer.setHolder(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Dropped, so a player made later is not given a destroyed surface.
		mHolder = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mControlsShown = !mControlsShown;
			super.showControls(mControlsShown);
		}
		// Taking every touch, ACTION_DOWN included, is what makes the ACTION_UP of a tap arrive
		// here.
		return true;
	}

	@Override
	public void showControls(boolean show) {
		// Keeps the flag in step when the player shows or hides the controls.
		mControlsShown = show;
		super.showControls(show);
	}
}
