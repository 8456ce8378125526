/*
 * Wraps the platform MediaPlayer so it can be driven before it is ready: seeks and play requests
 * made before preparation are stored and then applied in onPrepared. It tracks its own lifecycle
 * state (created, opened, prepared, destroyed, error) and pushes state, play mode, buffering,
 * position and video size to a single PlayerCallbacks listener. open() sets the data source and
 * prepares asynchronously on a background thread. start() begins a 100 ms main-looper loop that
 * reports position until pause() or destroy() removes it. MediaManager.IS_PLAYING is set and
 * cleared as playback starts, pauses and ends.
 */
package com.cybetec.media1;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

class MyMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnVideoSizeChangedListener {

	/**
	 * State codes passed to PlayerCallbacks.onStateChanged; mState changes only through setState.
	 */
	public static final int STATE_CREATED = 0;
	public static final int STATE_OPENED = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_DESTROYED = 3;
	public static final int STATE_ERROR = 4;

	private Uri mUri;
	protected Context mContext;
	private int mState;
	private boolean mPaused;
	private int mWidth;
	private int mHeight;
	/**
	 * -1 means unknown; getDuration caches the first positive value once prepared and resets to -1
	 * in any other state.
	 */
	private int mDuration = -1;
	protected int mPosition;
	protected int mBufferPercent;
	/**
	 * Seek targets recorded before preparation; onPrepared applies the progress one first,
	 * otherwise the time one, and only when positive.
	 */
	private int mSeekTimeWhenPrepared;
	private float mSeekProgressWhenPrepared;
	/**
	 * Progress requested while prepared but not playing; doPlay applies it right after the next
	 * start.
	 */
	private float mSeekProgressWhenPlay;
	/**
	 * Requested play mode, which can be true before the player is prepared; onPrepared starts
	 * playback only when it is set.
	 */
	protected boolean mShouldPlay;
	protected PlayerCallbacks mCallback;
	private SurfaceHolder mHolder;

	/**
	 * Registers itself as every listener, so all platform callbacks land in this class; no data
	 * source is set until open().
	 */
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
		// At construction mCallback is still null, so no notifications fire, and the position
		// reads as 0 because the state is not prepared.
		moveToInitState();
	}

	/**
	 * Clears pending seeks and play mode; shared by the constructor and reset(), so a reset player
	 * can be opened again from scratch.
	 */
	private void moveToInitState() {
		setState(STATE_CREATED);
		mSeekProgressWhenPrepared = 0f;
		mSeekTimeWhenPrepared = 0;
		mSeekProgressWhenPlay = 0f;
		mShouldPlay = false;
		if (mCallback != null)
			mCallback.playModeChanged(false);
		mPosition = getCurrentPosition();
		if (mCallback != null)
			mCallback.positionUpdated(mPosition, getDuration());
	}

	/**
	 * Replays the full current state to the new listener so it can sync at once; the callback must
	 * be non-null because it is used without a check.
	 */
	public void setCallback(PlayerCallbacks callback) {
		mCallback = callback;
		mCallback.onStateChanged(mState);
		mCallback.playModeChanged(mShouldPlay);
		mCallback.bufferingUpdated(mBufferPercent);
		mCallback.positionUpdated(mPosition, getDuration());
		if (mWidth != 0 && mHeight != 0)
			mCallback.onVideoSizeKnown();
	}

	public void removeCallbacks() {
		mCallback = null;
	}

	/**
	 * True while nothing has been opened yet or playback is not requested.
	 */
	public boolean shouldStayControls() {
		return mState == STATE_CREATED || !mShouldPlay;
	}

	private boolean prepared() {
		return mState == STATE_PREPARED;
	}

	/**
	 * Example: once prepared with a platform duration of 120000, later calls return the cached
	 * 120000; any call in another state sets the cache back to -1 and returns -1.
	 */
	@Override
	public int getDuration() {
		if (prepared()) {
			if (mDuration > 0)
				return mDuration;
			mDuration = super.getDuration();
			return mDuration;
		} else {
			mDuration = -1;
			return mDuration;
		}
	}

	/**
	 * Avoids asking the platform player for a position before preparation.
	 */
	@Override
	public int getCurrentPosition() {
		return prepared() ? super.getCurrentPosition() : 0;
	}

	/**
	 * Three cases: not prepared, stored for onPrepared; prepared and playing, seeks now (0.5 of
	 * 120000 ms goes to 60000); prepared but paused, stored until doPlay. A stored 0 is ignored
	 * later because both checks need a value above 0.
	 */
	public void seekToProgress(float progress) {
		if (!prepared())
			mSeekProgressWhenPrepared = progress;
		else if (mShouldPlay)
			seekTo((int) (getDuration() * progress));
		else
			mSeekProgressWhenPlay = progress;
	}

	/**
	 * A stored time is used by onPrepared only when no progress seek is pending and the time is
	 * above 0.
	 */
	public void seekToTime(int time) {
		if (prepared())
			seekTo(time);
		else
			mSeekTimeWhenPrepared = time;
	}

	/**
	 * The first call opens, and open itself requests play; later calls toggle between pause and
	 * play.
	 */
	public void playPause() {
		if (mState == STATE_CREATED)
			open();
		else if (mShouldPlay)
			doPause();
		else
			doPlay();
	}

	public boolean shouldPlay() {
		return mShouldPlay;
	}

	/**
	 * Unlike playPause, this never pauses.
	 */
	public void forcePlay() {
		if (mState == STATE_CREATED)
			open();
		else if (!mShouldPlay) {
			doPlay();
		}
	}

	/**
	 * When not prepared only the flag is set, and onPrepared starts playback later; the pending
	 * seek runs after start so it applies to the running player.
	 */
	private void doPlay() {
		setShouldPlay(true);
		if (prepared()) {
			start();
			if (mSeekProgressWhenPlay > 0) {
				seekTo((int) (getDuration() * mSeekProgressWhenPlay));
				mSeekProgressWhenPlay = 0;
			}
		}
	}

	private void doPause() {
		setShouldPlay(false);
		if (prepared())
			pause();
	}

	/**
	 * playModeChanged fires only on an actual change, but showController is requested on every
	 * call.
	 */
	public void setShouldPlay(boolean shouldPlay) {
		if (mShouldPlay != shouldPlay) {
			mShouldPlay = shouldPlay;
			if (mCallback != null)
				mCallback.playModeChanged(shouldPlay);
		}
		if (mCallback != null)
			mCallback.showController();
	}

	/**
	 * Acts only in CREATED. It broadcasts a "pause" command on the music service action and moves
	 * to OPENED before the background work, so repeated calls do nothing. Preparation runs off the
	 * calling thread; any exception there goes to onError and the state becomes ERROR.
	 */
	public void open() {
		if (mState == STATE_CREATED) {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			mContext.sendBroadcast(i);

			MediaManager.IS_PLAYING = true;
			setState(STATE_OPENED);
			setShouldPlay(true);

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						setDataSource(mContext, mUri);
						prepareAsync();
					} catch (Exception e) {
						onError(MyMediaPlayer.this, 1, 0);
					}
				}
			}).start();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(STATE_PREPARED);
		if (mSeekProgressWhenPrepared > 0)
			seekTo((int) (getDuration() * mSeekProgressWhenPrepared));
		else if (mSeekTimeWhenPrepared > 0)
			seekTo(mSeekTimeWhenPrepared);
		// mPaused keeps a prepared player silent while the host is paused; onResume starts it
		// later.
		if (mShouldPlay && (!mPaused))
			start();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Buffering reports before preparation are dropped.
		if (!prepared())
			return;
		mBufferPercent = percent;
		if (mCallback != null)
			mCallback.bufferingUpdated(mBufferPercent);
	}

	@Override
	public void reset() {
		super.reset();
		// Back to CREATED, which lets open() run again.
		moveToInitState();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mCallback != null)
			mCallback.onCompletion();
	}

	/**
	 * Notifies only on entering ERROR; returning true marks the error as handled for the platform
	 * player.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mState != STATE_ERROR) {
			setState(STATE_ERROR);
		}
		return true;
	}

	public void onPause() {
		// mShouldPlay is kept, so onResume can restart playback.
		mPaused = true;
		if (prepared() && mShouldPlay)
			pause();
	}

	/**
	 * Clears mPaused and restarts after a 100 ms delay on the main looper.
	 */
	public void onResume() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mPaused = false;
				if (prepared() && mShouldPlay)
					start();
			}
		}, 100);

	}

	/**
	 * Idempotent. DESTROYED is set first, so prepared() is false for any later position or
	 * duration call, and the progress loop is removed before release.
	 */
	public void destroy() {
		if (mState == STATE_DESTROYED)
			return;
		setState(STATE_DESTROYED);
		mHandler.removeMessages(SHOW_PROGRESS);
		release();
		MediaManager.IS_PLAYING = false;
	}

	private static final int SHOW_PROGRESS = 0;
	private static final int PROGRESS_PERIOD = 100;
	/**
	 * Main-looper handler: each SHOW_PROGRESS message reports the position and schedules the next
	 * one, so one message keeps the loop going until it is removed.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == SHOW_PROGRESS) {
				mPosition = getCurrentPosition();
				if (mCallback != null)
					mCallback.positionUpdated(mPosition, getDuration());

				// Schedule the next progress update
				mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, PROGRESS_PERIOD);
				return true;
			}
			return false;
		}
	});
	
	@Override
	public void start() throws IllegalStateException {
		super.start();
		MediaManager.IS_PLAYING = true;
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
	}
	
	@Override
	public void pause() throws IllegalStateException {
		// Removing pending SHOW_PROGRESS messages ends the position loop while paused.
		super.pause();
		MediaManager.IS_PLAYING = false;
		mHandler.removeMessages(SHOW_PROGRESS);
	}

	private void setState(int state) {
		mState = state;
		if (mCallback != null)
			mCallback.onStateChanged(state);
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
	 * Applies an already known video size to the surface; display errors move the player to ERROR.
	 * The screen stays on while playing.
	 */
	public void setHolder(SurfaceHolder holder) {
		mHolder = holder;
		if (mWidth != 0 && mHeight != 0) // if the video size is already known
			holder.setFixedSize(mWidth, mHeight);
		try {
			setDisplay(holder);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onError(this, 1, 0);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			onError(this, 1, 0);
		}
		setScreenOnWhilePlaying(true);
	}

	/**
	 * Zero sizes are stored, but only a non-zero size notifies the listener and resizes the
	 * surface.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mWidth = width;
		mHeight = height;
		if (width != 0 && height != 0) {
			if (mCallback != null)
				mCallback.onVideoSizeKnown();
			if (mHolder != null) {
				mHolder.setFixedSize(width, height);
			}
		}
	}
}
