/*
 * Steps one playlist through its states (created, ads loading, ad playing, content playing) with
 * at most one MyMediaPlayer at a time. open() either asks the playlist's ad loader for an ad or
 * goes straight to the content. The loader then calls onAdLoaded or onAdError, and the player
 * calls onCompletion or reports an error state; each of these paths ends in playContent. Player
 * callbacks drive the seek bar, the time text, the playlist's saved content position and its
 * isPlaying flag, which open() reads. After destroy(), mDestroyed stops open() and the ad
 * callbacks from starting anything.
 */
package com.cybetec.media;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cybetec.util.CompleteListener;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.Locale;

/**
 * Plays a playlist (an optional VAST ad, then the content) with a control bar: play/pause, a seek
 * bar and the time. The content position is kept in the playlist, so a new view for the same URI
 * goes on where the last one stopped.
 */
public class AudioView extends FrameLayout implements PlayerCallbacks, VideoTagsLoader.AdCallbacks {

	/**
	 * Seek bar range: progress is the played fraction in thousandths, e.g. 30000 of 120000 ms
	 * gives 250.
	 */
	private static final int SEEK_MAX = 1000;

	protected Playlist mPlaylist;
	protected MyMediaPlayer mPlayer;

	private final LinearLayout mControls;
	private final ImageButton mPlayButton;
	private final SeekBar mSeekBar;
	private final TextView mTimeView;

	private CompleteListener mCompletionListener;
	private boolean mDestroyed;

	public AudioView(Context context) {
		super(context);

		mControls = new LinearLayout(context);
		mControls.setOrientation(LinearLayout.HORIZONTAL);
		mControls.setGravity(Gravity.CENTER_VERTICAL);
		mControls.setBackgroundColor(0x80000000);

		mPlayButton = new ImageButton(context);
		mPlayButton.setImageResource(android.R.drawable.ic_media_play);
		mPlayButton.setBackgroundColor(Color.TRANSPARENT);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPause();
			}
		});
		mControls.addView(mPlayButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mSeekBar = new SeekBar(context);
		mSeekBar.setMax(SEEK_MAX);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the content can be sought; an ad plays through.
				if (fromUser && mPlayer != null && !isAdPlaying()) {
					// A drag to 500 seeks to 0.5 of the duration.
					mPlayer.seekToProgress((float) progress / SEEK_MAX);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A zero width with weight 1 gives the seek bar all the width left between the button and
		// the time.
		seekParams.weight = 1;
		mControls.addView(mSeekBar, seekParams);

		mTimeView = new TextView(context);
		mTimeView.setTextColor(Color.WHITE);
		mTimeView.setPadding(8, 0, 8, 0);
		mControls.addView(mTimeView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		addView(mControls, params);
		// A duration of -1 shows only "0:00".
		updateTime(0, -1);
	}

	/**
	 * Sets what to play: the content URI and an optional VAST ad tag played before it.
	 */
	public void loadUri(Uri uri, String adTag) {
		mPlaylist = MediaGlobal.createPlaylist(getContext(), uri, adTag);
	}

	public void setCompletionListener(CompleteListener listener) {
		mCompletionListener = listener;
	}

	/**
	 * Starts the playlist: its ad first when it has one not played yet, else the content.
	 */
	public void open() {
		// Does nothing before loadUri or after destroy.
		if (mPlaylist == null || mDestroyed) {
			return;
		}
		// With a player already made, open only resumes a paused one and never restarts it.
		if (mPlayer != null) {
			if (!mPlaylist.isPlaying) {
				mPlayer.playPause();
			}
			return;
		}
		// The ad is asked for only once: the state leaves CREATED here, so any later open without
		// a player goes to the content.
		if (mPlaylist.adLoader != null && mPlaylist.getState() == Playlist.STATE_CREATED) {
			mPlaylist.setState(Playlist.STATE_ADS_LOADING);
			// init(this) makes this view the receiver of the ad callbacks and must come before
			// load.
			mPlaylist.adLoader.init(this);
			mPlaylist.adLoader.load();
		} else {
			playContent();
		}
	}

	public void playPause() {
		if (mPlayer == null) {
			open();
		} else {
			mPlayer.playPause();
		}
	}

	public void pause() {
		if (mPlayer != null) {
			mPlayer.onPause();
		}
	}

	public void resume() {
		if (mPlayer != null) {
			mPlayer.onResume();
		}
	}

	public void destroy() {
		mDestroyed = true;
		releasePlayer();
		if (mPlaylist != null && mPlaylist.adLoader != null) {
			// Unhooks this view so a late ad result no longer reaches it.
			mPlaylist.adLoader.init(null);
		}
	}

	public boolean isAdPlaying() {
		return mPlaylist != null && mPlaylist.getState() == Playlist.STATE_AD_PLAYING;
	}

	private void playContent() {
		// The ad, played or failed, is dropped before the content starts.
		mPlaylist.currentAd = null;
		mPlaylist.setState(Playlist.STATE_CONTENT_PLAYING);
		// Starts from the position that positionUpdated saved, so a new view resumes the content.
		startPlayer(mPlaylist.content.uri, mPlaylist.content.currentPosition);
	}

	private void startPlayer(Uri uri, int position) {
		// The old player's callbacks are removed first, so only the new player reports to this
		// view.
		releasePlayer();
		mPlayer = new MyMediaPlayer(getContext(), uri);
		mPlayer.seekToTime(position);
		// Runs after the seek is set but before the callback and open, so a subclass can bind its
		// surface first.
		onPlayerCreated(mPlayer);
		mPlayer.setCallback(this);
		mPlayer.open();
	}

	/**
	 * Called for each new player before it opens; a video view binds its surface here.
	 */
	protected void onPlayerCreated(MyMediaPlayer player) {
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.removeCallbacks();
			mPlayer.destroy();
			mPlayer = null;
		}
		if (mPlaylist != null) {
			// Cleared so that open() resumes the next player.
			mPlaylist.isPlaying = false;
		}
	}

	// ad callbacks

	@Override
	public void onAdLoaded(VideoTagsLoader.AdInfo info) {
		// Ignores a result that comes after destroy or after the state has moved on, e.g. when
		// onAdError already started the content.
		if (mDestroyed || mPlaylist.getState() != Playlist.STATE_ADS_LOADING) {
			return;
		}
		// No ad to play: the content starts instead.
		if (info == null || info.uri == null) {
			playContent();
			return;
		}
		mPlaylist.currentAd = info;
		mPlaylist.setState(Playlist.STATE_AD_PLAYING);
		// The ad starts at 0 and its position is never saved, since positionUpdated saves only in
		// the content state.
		startPlayer(info.uri, 0);
		if (mPlaylist.adLoader.videoAdCallback != null) {
			mPlaylist.adLoader.videoAdCallback.onPlay();
		}
	}

	@Override
	public VideoProgressUpdate getProgress() {
		// The ad SDK polls this; it gets "not ready" unless an ad is playing with a known
		// duration.
		if (!isAdPlaying() || mPlayer == null || mPlayer.getDuration() <= 0) {
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		}
		return new VideoProgressUpdate(mPlayer.getCurrentPosition(), mPlayer.getDuration());
	}

	@Override
	public void onAdError() {
		// Keeps content that is already playing from being restarted.
		if (!mDestroyed && mPlaylist.getState() != Playlist.STATE_CONTENT_PLAYING) {
			playContent();
		}
	}

	// player callbacks

	@Override
	public void onStateChanged(int state) {
		if (state == MyMediaPlayer.STATE_ERROR && isAdPlaying()) {
			// A broken ad is skipped.
			if (mPlaylist.adLoader.videoAdCallback != null) {
				mPlaylist.adLoader.videoAdCallback.onError();
			}
			// Posted, so the player that reported the error is released only after its callback
			// returns.
			post(new Runnable() {
				@Override
				public void run() {
					onAdError();
				}
			});
		}
	}

	@Override
	public void playModeChanged(boolean play) {
		if (mPlaylist != null) {
			// Kept in the playlist for open() to read.
			mPlaylist.isPlaying = play;
		}
		mPlayButton.setImageResource(play ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
	}

	@Override
	public void bufferingUpdated(int percent) {
		// 50 percent gives 500.
		mSeekBar.setSecondaryProgress(percent * SEEK_MAX / 100);
	}

	@Override
	public void positionUpdated(int position, int duration) {
		// The long product keeps position * 1000 from overflowing an int: 45000 of 180000 ms gives
		// 250.
		int progress = duration > 0 ? (int) ((long) position * SEEK_MAX / duration) : 0;
		// Only content positions above 0 are saved, so a report of 0 never wipes the resume point.
		if (mPlaylist != null && mPlaylist.getState() == Playlist.STATE_CONTENT_PLAYING && position > 0) {
			mPlaylist.content.currentPosition = position;
			mPlaylist.content.currentProgress = progress;
		}
		mSeekBar.setProgress(progress);
		updateTime(position, duration);
	}

	@Override
	public void showControls(boolean show) {
		mControls.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCompletion() {
		if (isAdPlaying()) {
			if (mPlaylist.adLoader.videoAdCallback != null) {
				mPlaylist.adLoader.videoAdCallback.onEnded();
			}
			playContent();
			return;
		}
		// The content ended: the next open starts it again from the beginning.
		releasePlayer();
		mPlaylist.reset();
		// With the state no longer CREATED, the next open skips the ad and plays only the content.
		mPlaylist.setState(Playlist.STATE_CONTENT_PLAYING);
		playModeChanged(false);
		// Puts the seek bar back to 0 and the time text to "0:00".
		positionUpdated(0, -1);
		if (mCompletionListener != null) {
			mCompletionListener.complete();
		}
	}

	/**
	 * "m:ss / m:ss", or only the position while the duration is unknown.
	 */
	private void updateTime(int position, int duration) {
		String text = formatTime(position);
		if (duration > 0) {
			text += " / " + formatTime(duration);
		}
		mTimeView.setText(text);
	}

	static String formatTime(int ms) {
		// Negative times show as "0:00"; 125500 ms gives 125 s, shown as "2:05".
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
