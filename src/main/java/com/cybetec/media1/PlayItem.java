/*
 * Drives playback of one media item by moving a Playlist through its states (created, ads loading,
 * ad playing, content playing). For each ad or content segment it swaps in a fresh MyMediaPlayer,
 * destroying the previous one. It listens to the current player as PlayerCallbacks, to the VAST
 * loader as AdCallbacks, and to audio focus changes. Player position updates feed saved resume
 * positions, progress sent through PlayerItemCallback, quartile analytics events and watched-time
 * reports to the watch-limit plugin. initPlaylist must run before open() or playPause(), since
 * both use the player it creates.
 */
package com.cybetec.media1;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetec.media1.model.AdInfo;
import com.cybetec.media1.model.Playlist;
import com.cybetec.model.data.AnalyticsEventInfo;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInVideoWatchLimit;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.LogSystem;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

class PlayItem implements PlayerCallbacks, VideoTagsLoader.AdCallbacks, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Progress bands for analytics events; AT_0 maps to no event.
	 */
	private static final int AT_0 = 0, AT_25 = 1, AT_50 = 2, AT_75 = 3, AT_95 = 4;

	Playlist playlist;
	String playUrl, id, collection;
	int tagId;
	private MyMediaPlayer player;
	boolean isVideo;
	boolean playInBackground;
	private ViewGroup adContainer;
	private VideoTagsLoader adLoader;
	private Context context;
	private MediaListener mediaCallback;
	private com.cybetec.media1.VideoHolderCallback holderCallback;
	private com.cybetec.media1.PlayerItemCallback callback;
	/**
	 * Watched-time window in milliseconds; a startCountPosition of -1 means no window has started
	 * yet.
	 */
	private int lastCountPosition;
	private int startCountPosition = -1;

	boolean fromDownloads;
	boolean showLoadingIcon;

	/**
	 * playUrl, the content URI as a string, is the key for saved resume positions.
	 */
	PlayItem(Context context0, MediaListener mc, PlayerItemCallback c, String id0, int tagId0, Uri uri0, String collection0) {
		context = context0;
		mediaCallback = mc;
		callback = c;
		id = id0;
		tagId = tagId0;
		collection = collection0;
		playlist = new Playlist(uri0);
		playUrl = uri0.toString();
	}

	/**
	 * -1 loads the saved position for this URL; any other negative value becomes 0, so -5 starts
	 * at 0.
	 */
	void initStartPosition(int position0) {
		if (position0 == -1)
			position0 = callback.getSavedPosition(playUrl);
		else if (position0 < 0)
			position0 = 0;
		playlist.content.currentPosition = position0;
	}


	/**
	 * Ads are used only when a tag URL is given; open() branches on whether adLoader exists.
	 */
	void setVast(String vastTagUrl) {
		if (vastTagUrl != null)
			adLoader = new VideoTagsLoader(context, vastTagUrl);
	}

	/**
	 * The holder is told only when the value actually changes.
	 */
	private void showLoadingIcon(boolean show) {
		if (showLoadingIcon != show) {
			showLoadingIcon = show;
			if (holderCallback != null)
				holderCallback.showLoadingIcon(showLoadingIcon);
		}
	}

	/**
	 * A tagId0 of 0 or less matches any tag, so is("a", 0) is true for every item with id "a".
	 */
	boolean is(String id0, int tagId0) {
		return id.equals(id0) && (tagId0 <= 0 || tagId == tagId0);
	}

	/**
	 * From CREATED or ADS_LOADING, builds an unopened content player seeked to the start position.
	 * From CONTENT_PLAYING, reopens the content. In any other state, replays the current ad.
	 */
	void initPlaylist() {
		if (adLoader != null)
			adLoader.init(this);
		if (playlist.getState() == Playlist.STATE_CREATED || playlist.getState() == Playlist.STATE_ADS_LOADING) {
			callback.unlockSlider();
			MyMediaPlayer newPlayer = new MyMediaPlayer(context, playlist.content.uri);
			callback.postProgress(0, 0);
			newPlayer.seekToTime(playlist.content.currentPosition);
			setNewPlayer(newPlayer);
			if (playlist.getState() == Playlist.STATE_ADS_LOADING)
				newPlayer.setShouldPlay(true);
		} else if (playlist.getState() == Playlist.STATE_CONTENT_PLAYING) {
			resumeContent();
		} else {
			playAd(playlist.currentAd);
		}
	}

	void recreate() {
		LogSystem.d("Media PlayItem recreate");
		initPlaylist();
	}

	/**
	 * Reports the stored content progress, not the live player's.
	 */
	void postProgressToListener(PlayListener playListener) {
		playListener.onProgressChanged(playlist.content.currentProgress, playlist.content.duration);
	}

	/**
	 * Keeps the play mode saved in playlist.isPlaying and locks the slider while the ad runs.
	 * open() forces play on, so needPlay is set again afterwards to restore a paused mode.
	 */
	private void playAd(AdInfo currentAd) {
		boolean needPlay = playlist.isPlaying;
		callback.lockSlider();
		playlist.currentAd = currentAd;
		MyMediaPlayer newPlayer = new MyMediaPlayer(context, currentAd.uri);
		newPlayer.setShouldPlay(needPlay);
		newPlayer.seekToTime(currentAd.currentPosition);
		setNewPlayer(newPlayer);
		newPlayer.open();
		newPlayer.setShouldPlay(needPlay);
		showController();
	}

	/**
	 * Same pattern as playAd for the content, seeking to the stored content position and restoring
	 * the saved play mode after open().
	 */
	private void resumeContent() {
		boolean needPlay = playlist.isPlaying;
		callback.unlockSlider();
		callback.postProgress(playlist.content.currentProgress, playlist.content.duration);
		MyMediaPlayer newPlayer = new MyMediaPlayer(context, playlist.content.uri);
		newPlayer.setShouldPlay(needPlay);
		newPlayer.seekToTime(playlist.content.currentPosition);
		setNewPlayer(newPlayer);
		newPlayer.open();
		newPlayer.setShouldPlay(needPlay);
		showController();
	}

	private void finishAd() {
		playlist.currentAd = null;
		playlist.setState(Playlist.STATE_CONTENT_PLAYING);
		resumeContent();
	}

	/**
	 * Detaching the old player before destroy keeps its DESTROYED state from reaching this item's
	 * onStateChanged; setCallback then replays the new player's state here.
	 */
	private void setNewPlayer(MyMediaPlayer newPlayer) {
		removePlayer();
		player = newPlayer;
		if (holderCallback != null && holderCallback.getHolder() != null)
			newPlayer.setHolder(holderCallback.getHolder());
		newPlayer.setCallback(this);
	}

	private void removePlayer() {
		if (player != null) {
			player.removeCallbacks();
			player.destroy();
			player = null;
		}
	}

	/**
	 * Acts only from CREATED and only when audio focus is granted. With ads, the content player is
	 * marked to play but not opened, and the ad container is added and loaded; content opens later
	 * through finishAd or onAdError.
	 */
	void open() {
		if (playlist.getState() != Playlist.STATE_CREATED)
			return;
		if (takeFocus()) {
			if (adLoader != null) {
				playlist.setState(Playlist.STATE_ADS_LOADING);
				player.setShouldPlay(true);
				adContainer = new FrameLayout(context);
				if (mediaCallback != null)
					mediaCallback.addMediaAdContainer(adContainer);
				adLoader.load(adContainer);
			} else {
				playlist.setState(Playlist.STATE_CONTENT_PLAYING);
				player.open();
			}
		}
	}

	private boolean takeFocus() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	private void freeFocus() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(this);
	}

	/**
	 * Only video items react; audio items keep playing and keep focus.
	 */
	public void onPause() {
		if (!isVideo || player == null)
			return;
		freeFocus();
		player.onPause();
	}

	public void onResume() {
		if (!isVideo || player == null)
			return;
		if (takeFocus())
			player.onResume();
	}

	/**
	 * An audio stream with no known duration is stopped, which resets the playlist, instead of
	 * paused.
	 */
	void playPause() {
		if (player.getState() == MyMediaPlayer.STATE_CREATED) {
			open();
		} else if (isLiveStream())
			stop();
		else
			player.playPause();
	}

	/**
	 * Leaves a fresh, unopened content player for the reset playlist.
	 */
	void stop() {
		playlist.reset();
		initPlaylist();
	}

	void destroy() {
		freeFocus();
		playlist.destroy();
		if (adLoader != null) {
			adLoader.destroy();
		}
		removePlayer();
		if (adContainer != null) {
			if (mediaCallback != null)
				mediaCallback.removeMediaAdContainer(adContainer);
			adContainer = null;
		}
	}

	void seekToProgress(float progress) {
		if (player != null)
			player.seekToProgress(progress);
	}

	@Override
	public void showController() {
	}

	/**
	 * Mirrors the mode into playlist.isPlaying, which playAd and resumeContent use to restore the
	 * mode on the next player.
	 */
	@Override
	public void playModeChanged(boolean play) {
		playlist.isPlaying = play;
		if (mediaCallback != null)
			mediaCallback.updatePlayPauseButton();
		if (adLoader != null && adLoader.videoAdCallback != null)
			if (play)
				adLoader.videoAdCallback.onResume();
			else
				adLoader.videoAdCallback.onPause();
	}

	@Override
	public void bufferingUpdated(int percent) {
		// Converts 0–100 to 0–1, so 40 becomes 0.4.
		callback.onBufferingUpdated(percent / 100f);
	}

	@Override
	public void positionUpdated(int position, int duration) {
		// Zero positions are skipped; an unprepared player reports 0.
		if (position > 0) {
			showLoadingIcon(false);
			float progress = duration > 0 ? (float) position / duration : 0;
			if (playlist.getState() == Playlist.STATE_CONTENT_PLAYING) {
				playlist.content.currentPosition = position;
				playlist.content.duration = duration;
				if (duration > 0) {
					// An event fires whenever the band changes, in either direction: 0.49 (AT_25)
					// to 0.51 (AT_50) tracks PLAYER_AT_50, while a move back into AT_0 yields
					// null, which trackEvent ignores.
					int newInterval = getIntervalByProgress(progress);
					int lastInterval = getIntervalByProgress(playlist.content.currentProgress);
					if (newInterval != lastInterval)
						trackEvent(getEventByInterval(newInterval));
					playlist.content.currentProgress = progress;
					callback.postProgress(progress, duration);
					callback.savePosition(playUrl, position);
				}
				// Report watched time to the watch limit plugin
				if (startCountPosition == -1) {
					lastCountPosition = position;
					startCountPosition = position;
				} else {
					if (Math.abs(position - lastCountPosition) >= 1000) {
						postPositionToPlugin();
						lastCountPosition = position;
						startCountPosition = position;
					} else if (position - startCountPosition >= 3000) {
						lastCountPosition = position;
						postPositionToPlugin();
						startCountPosition = position;
					} else {
						lastCountPosition = position;
					}
				}
			} else if (playlist.getState() == Playlist.STATE_AD_PLAYING) {
				playlist.currentAd.currentPosition = position;
				if (duration > 0)
					playlist.currentAd.currentProgress = progress;
			}
		}
	}
	
	private void postPositionToPlugin() {
		// Integer division drops the remainder, so 3400 ms counts as 3 seconds; empty windows and
		// a missing plugin report nothing.
		int interval = lastCountPosition - startCountPosition;
		GMPlugIn plugIn = ExternalManagers.getPlugIn(GMPlugInVideoWatchLimit.class);
		if (interval > 0 && plugIn != null) {
			((GMPlugInVideoWatchLimit) plugIn).decreaseWatchLimit(interval / 1000);
		}
	}

	private static AnalyticsEventInfo getEventByInterval(int interval) {
		switch (interval) {
		case AT_25:
			return MediaManager.PLAYER_AT_25;
		case AT_50:
			return MediaManager.PLAYER_AT_50;
		case AT_75:
			return MediaManager.PLAYER_AT_75;
		case AT_95:
			return MediaManager.PLAYER_AT_95;
		default:
			return null;
		}
	}

	/**
	 * Example: 0.74 becomes 74, which is AT_50; 0.95 becomes 95, which is AT_95.
	 */
	private static int getIntervalByProgress(float progress) {
		progress *= 100;
		if (progress < 25)
			return AT_0;
		if (progress < 50)
			return AT_25;
		if (progress < 75)
			return AT_50;
		if (progress < 95)
			return AT_75;
		return AT_95;
	}

	@Override
	public void onStateChanged(int state) {
		// An error during content resets the playlist and rebuilds the player; an error during an
		// ad moves on to the content.
		if (state == MyMediaPlayer.STATE_ERROR) {
			if (adLoader != null && adLoader.videoAdCallback != null)
				adLoader.videoAdCallback.onError();
			if (playlist.getState() == Playlist.STATE_CONTENT_PLAYING) {
				playlist.reset();
				initPlaylist();
			} else if (playlist.getState() == Playlist.STATE_AD_PLAYING) {
				finishAd();
			}
		} else if (state == MyMediaPlayer.STATE_CREATED) {
			showController();
			showLoadingIcon(false);
		} else if (state == MyMediaPlayer.STATE_OPENED) {
			showLoadingIcon(true);
		}
	}

	@Override
	public void onCompletion() {
		if (adLoader != null && adLoader.videoAdCallback != null)
			adLoader.videoAdCallback.onEnded();
		if (playlist.getState() == Playlist.STATE_CONTENT_PLAYING)
			onContentCompletion();
	}

	private void onContentCompletion() {
		// Clears the saved position so the item starts from 0 next time; if no next media plays,
		// the item stops and the listener is told playback completed.
		callback.savePosition(playUrl, 0);
		if (!callback.playNextMedia(false)) {
			stop();
			if (mediaCallback != null)
				mediaCallback.onMediaPlayCompletion();
		}
	}

	@Override
	public void onAdLoaded(AdInfo adInfo) {
		// Acts only while ads are loading, so an ad that loads after an error or fallback is
		// ignored.
		if (playlist.getState() == Playlist.STATE_ADS_LOADING) {
			playlist.setState(Playlist.STATE_AD_PLAYING);
			playAd(adInfo);
			if (adLoader.videoAdCallback != null)
				adLoader.videoAdCallback.onPlay();
		}
	}

	@Override
	public void pauseContentForAdPlayback() {
	}

	@Override
	public VideoProgressUpdate getAdProgress() {
		// Uses the ad's stored position while an ad is set, otherwise the content's, with the
		// current player's duration.
		if (player == null)
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		int duration = player.getDuration();
		if (duration <= 0)
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		return new VideoProgressUpdate(playlist.currentAd != null ? playlist.currentAd.currentPosition
				: playlist.content.currentPosition, duration);
	}

	@Override
	public VideoProgressUpdate getContentProgress() {
		if (player == null)
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		// While an ad plays, the player holds the ad, so the stored content duration is used
		// instead.
		int duration = playlist.currentAd != null ? playlist.content.duration : player.getDuration();
		if (duration <= 0)
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		return new VideoProgressUpdate(playlist.content.currentPosition, duration);
	}

	@Override
	public void onAdError() {
		// Falls back to the content only if ads were still loading.
		if (playlist.getState() == Playlist.STATE_ADS_LOADING) {
			playlist.setState(Playlist.STATE_CONTENT_PLAYING);
			resumeContent();
		}
	}

	@Override
	public void resumeContentForAdPlayback() {
		if (playlist.getState() == Playlist.STATE_AD_PLAYING)
			finishAd();
	}

	/**
	 * Pushes the current loading-icon state and attaches the surface when both a player and a
	 * holder exist.
	 */
	void setHolderCallback(com.cybetec.media1.VideoHolderCallback callback) {
		holderCallback = callback;
		if (holderCallback != null) {
			holderCallback.showLoadingIcon(showLoadingIcon);
			if (player != null && holderCallback.getHolder() != null)
				player.setHolder(holderCallback.getHolder());
		}
	}

	@Override
	public void onVideoSizeKnown() {
	}

	public int getWidth() {
		return player != null ? player.getWidth() : 0;
	}

	public int getHeight() {
		return player != null ? player.getHeight() : 0;
	}

	void trackEvent(AnalyticsEventInfo playerStarted) {
		if (playerStarted != null)
			callback.trackEvent(playerStarted, id);
	}

	/**
	 * GAIN resumes through the player's delayed onResume and restores full volume; LOSS stops the
	 * item; a transient loss pauses; ducking drops the volume to 10%.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (player == null)
			return;
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN: // focus gained: resume at full volume
			player.onResume();
			player.setVolume(1.0f, 1.0f);
			break;
		case AudioManager.AUDIOFOCUS_LOSS: // focus lost permanently: stop
			stop();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // focus lost for a short
														// time: pause
			player.onPause();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: // allowed to
																// "duck" the
																// audio volume
			player.setVolume(0.1f, 0.1f);
			break;
		}
	}

	@Override
	public void onAdTapped(String string) {
		// Opens the link only while an ad is playing; a failure to start the activity is printed
		// and ignored.
		if (isVastOpened())
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(string)));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	boolean isVastOpened() {
		return playlist.getState() == Playlist.STATE_AD_PLAYING && playlist.currentAd != null;
	}

	/**
	 * If the player is not prepared yet, the seek to 0 is stored and applied in onPrepared.
	 */
	void seekToStart() {
		if (player != null) {
			player.forcePlay();
			player.seekToTime(0);
		}
	}
	
	private boolean isLiveStream() {
		return !isVideo && playlist.content.duration <= 0;
	}

}
