/*
 * Wraps MediaPlayer as its own listener and tracks a lifecycle state: created, opened, prepared,
 * destroyed or error. Play and seek requests made before preparation are remembered and applied in
 * onPrepared. open loads the source on a background thread. While playing, a main-looper handler
 * polls the position every 100 ms. State, play mode, buffering and position go to an optional
 * PlayerCallbacks, and MediaGlobal.IS_PLAYING is kept in step.
 */
package com.cybetec.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

class MyMediaPlayer extends MediaPlayer implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {
	
	/**
	 * May be null. Every notification checks for null, except setCallback, which pushes the
	 * current values at once.
	 */
	protected PlayerCallbacks mCallback;
	private VideoCallbacks mVideoCallbacks;

	protected Uri mUri;
	/**
	 * The requested play mode, independent of preparation. onPrepared starts playback when it is
	 * true and the owner is not paused.
	 */
	protected boolean mShouldPlay;
	/** In msec */
	protected int mPosition;
	/** In % */
	protected int mBufferPercent;

	protected Context mContext;

	/** Set while the owner is paused */
	private boolean mPaused;

	/** Video width from the size callback */
	private int mWidth;
	/** Video height from the size callback */
	private int mHeight;

	private SurfaceHolder mHolder;

	/**
	 * Message id and delay in ms for position polling, which gives about ten updates a second
	 * while playing.
	 */
	private static final int SHOW_PROGRESS = 0;
	private static final int PROGRESS_PERIOD = 100;

	/**
	 * Pending seeks requested before preparation. The fractional progress, 0 to 1 of the duration,
	 * takes precedence over the time.
	 */
	private int mSeekTimeWhenPrepared;
	private float mSeekProgressWhenPrepared;

	public static final int STATE_CREATED = 0;
	public static final int STATE_OPENED = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_DESTROYED = 3;
	public static final int STATE_ERROR = 4;

	private int mState;
	/**
	 * Cached duration, reset to -1 whenever the player is not prepared.
	 */
	private int mDuration = -1;

	public MyMediaPlayer(Context context, Uri uri) {
		super();
		mContext = context;
		setAudioStreamType(AudioManager.STREAM_MUSIC);
		setOnPreparedListener(this);
		setOnBufferingUpdateListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setOnVideoSizeChangedListener(this);
		mUri = uri;

		// Runs before mHandler is assigned, which is safe because moveToInitState never touches
		// the handler. mCallback is still null, so no callbacks fire.
		moveToInitState();
		
		// Uses the main looper, so positionUpdated reaches the callback on the main thread.
		mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == SHOW_PROGRESS) {
					mPosition = getCurrentPosition();
					if (mCallback != null)
						mCallback.positionUpdated(mPosition, getDuration());
					// Reschedules itself, so polling continues until pause() or destroy() removes the message.
					mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, PROGRESS_PERIOD);
					return true;
				}
				return false;
			}
		});
	}

	public Uri getUri() {
		return mUri;
	}

	/**
	 * Move from any state to "STATE_CREATED" and wait for further commands.
	 */
	private void moveToInitState() {
		setState(STATE_CREATED);
		mSeekProgressWhenPrepared = 0;
		mSeekTimeWhenPrepared = 0;
		mShouldPlay = false;
		if (mCallback != null)
			mCallback.playModeChanged(mShouldPlay);
		// The state is CREATED at this point, so the position reads 0 and the duration -1.
		mPosition = getCurrentPosition();
		if (mCallback != null)
			mCallback.positionUpdated(mPosition, getDuration());
	}

	public void setCallback(PlayerCallbacks callbacks) {
		mCallback = callbacks;
		// callbacks must be non-null. The current values are replayed at once so a newly attached
		// listener matches the player.
		mCallback.onStateChanged(mState);
		mCallback.playModeChanged(mShouldPlay);
		mCallback.bufferingUpdated(mBufferPercent);
		mCallback.positionUpdated(mPosition, getDuration());
	}
	
	public void setVideoCallback(VideoCallbacks callbacks) {
		mVideoCallbacks = callbacks;
		// The size may already be known from an earlier onVideoSizeChanged, so a listener attached
		// later is told immediately.
		if (mWidth!=0 && mHeight!=0) {
			mVideoCallbacks.onVideoSizeKnown();
		}
	}

	public void removeCallbacks() {
		mCallback = null;
		mVideoCallbacks = null;
	}

	public boolean shouldStayControls() {
		return mState == STATE_CREATED || !mShouldPlay;
	}

	private boolean prepeared() {
		return mState == STATE_PREPARED;
	}

	@Override
	public int getDuration() {
		// The native duration is read once after preparation and cached. A non-positive result is
		// read again on the next call.
		if (prepeared()) {
			if (mDuration>0)
				return mDuration;
			else {
				mDuration = super.getDuration();
				return mDuration;
			}
		} else {
			mDuration = -1;
			return mDuration; 
		}
	}

	@Override
	public int getCurrentPosition() {
		return prepeared() ? super.getCurrentPosition() : 0;
	}

	/** Seeks now if prepared, otherwise remembers the progress until prepared */
	public void seekToProgress(float progress) {
		if (prepeared()) {
			// Example: a 200000 ms duration with progress 0.25 seeks to 50000 ms.
			seekTo((int)(getDuration() * progress));
		} else {
			mSeekProgressWhenPrepared = progress;
		}
	}

	/** Seeks now if prepared, otherwise remembers the time until prepared */
	public void seekToTime(int ms) {
		if (prepeared()) {
			seekTo(ms);
		} else {
			mSeekTimeWhenPrepared = ms;
		}
	}

	/** Will do play/pause or open and play on first click */
	public void playPause() {
		// The first call only opens. open already sets the play mode, so playback begins once
		// preparation finishes.
		if (mState == STATE_CREATED) {
			open();
		} else {
			if (mShouldPlay)
				doPause();
			else
				doPlay();
		}
	}

	/** Marks the player as playing and starts it if already prepared */
	private void doPlay() {
		setShouldPlay(true);
		if (prepeared())
			start();
	}

	private void doPause() {
		setShouldPlay(false);
		if (prepeared()) 
			pause();
	}

	protected void setShouldPlay(boolean shouldPlay) {
		if (mShouldPlay != shouldPlay) {
			mShouldPlay = shouldPlay;
			if (mCallback != null)
				mCallback.playModeChanged(shouldPlay);
		}
		// Controls are shown on every call, even when the mode did not change.
		if (mCallback != null)
			mCallback.showControls(true);
	}

	public void open() {
		if (mState == STATE_CREATED) {
			
			// Broadcasts a pause command to the music service that listens for this action before
			// this player begins.
			Intent i = new Intent("com.android.music.musicservicecommand");
		    i.putExtra("command", "pause");
			mContext.sendBroadcast(i);
			
			// Marked as playing as soon as opening begins, before any audio actually starts.
			MediaGlobal.IS_PLAYING = true;

			setState(STATE_OPENED);
			setShouldPlay(true);
			// setDataSource and prepareAsync run off the calling thread. Any exception is routed
			// to onError, which moves the player to STATE_ERROR.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						setDataSource(mContext, mUri);
						prepareAsync();
					} catch (Exception ex) {
						onError(MyMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
					}
				}
			}).start();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(STATE_PREPARED);
		// The pending values are not cleared here; only moveToInitState clears them.
		if (mSeekProgressWhenPrepared > 0) {
			seekTo((int)(getDuration() * mSeekProgressWhenPrepared));
		} else if (mSeekTimeWhenPrepared > 0) {
			seekTo(mSeekTimeWhenPrepared);
		}

		// If the owner paused during preparation, start waits until onResume.
		if (mShouldPlay && !mPaused)
			start();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Updates before preparation are dropped.
		if (!prepeared())
			return;
		mBufferPercent = percent;
		if (mCallback != null) {
			mCallback.bufferingUpdated(mBufferPercent);
		}
	}

	@Override
	public void reset() {
		super.reset();
		// Returns the wrapper to CREATED, clearing pending seeks and play mode, so the next
		// playPause opens again.
		moveToInitState();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mCallback != null) {
			mCallback.onCompletion();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		if (mState != STATE_ERROR) {
			setState(STATE_ERROR);
		}
		return true;
	}

	/** Lifecycle state change */

	public void onPause() {
		mPaused = true;
		// Pauses only the native player and keeps mShouldPlay, so onResume can restart it.
		if (prepeared() && mShouldPlay) {
			pause();
		}
	}

	public void onResume() {
		mPaused = false;
		if (prepeared() && mShouldPlay) {
			start();
		}
	}

	public void destroy() {
		// Safe to call repeatedly. Polling is stopped before release so the handler never reads
		// the position of a released player.
		if (mState == STATE_DESTROYED) {
			return;
		}
		setState(STATE_DESTROYED);
		mHandler.removeMessages(SHOW_PROGRESS);
		release();
		MediaGlobal.IS_PLAYING = false;
	}
	
	@Override
	public void start() throws IllegalStateException {
		super.start();
		MediaGlobal.IS_PLAYING = true;
		// Starts the self-rescheduling position poll.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
	}
	
	@Override
	public void pause() throws IllegalStateException {
		super.pause();
		MediaGlobal.IS_PLAYING = false;
		mHandler.removeMessages(SHOW_PROGRESS);
	}

	private void setState(int state) {
		mState = state;
		if (mCallback != null)
			mCallback.onStateChanged(mState);
	}

	public int getState() {
		return mState;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * A known video size is applied to the surface before it is attached. A failure to set the
	 * display moves the player to the error state instead of propagating.
	 */
	public void setHolder(SurfaceHolder holder) {
		mHolder = holder;
		if (mWidth !=0 && mHeight !=0) {
			holder.setFixedSize(mWidth, mHeight);
		}
		try {
			setDisplay(holder);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onError(this, MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			onError(this, MEDIA_ERROR_UNKNOWN, 0);
		}
		setScreenOnWhilePlaying(true);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mWidth = width;
		mHeight = height;
		// Zero dimensions are stored but not reported to the listener or the surface.
		if (mWidth !=0 && mHeight !=0) {
			if (mVideoCallbacks!=null) {
				mVideoCallbacks.onVideoSizeKnown();
			}
			if (mHolder != null) {
				mHolder.setFixedSize(width, height);
			}
		}
	}

	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * Declared last but assigned once in the constructor.
	 */
	private final Handler mHandler;

}
