/*
 * Process-wide singleton that keeps at most one current PlayItem and routes play commands to it.
 * playMedia either toggles the current item, returns a lock message, or builds a new item from a
 * download, a given URI, the article's tag value or a remote-video plugin. playNewItem then
 * destroys the old item and opens the new one. As the items' PlayerItemCallback it fans progress,
 * buffering and slider locks out to PlayListeners, keeps saved positions in memory by id, and
 * walks to sibling articles or downloads for next and previous. Downloads go to a
 * MediaDownloadManager created in init, so init must run before destroy or any download method.
 */
package com.cybetec.media1;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.media1.download.MediaDownloadItem;
import com.cybetec.media1.download.MediaDownloadManager;
import com.cybetec.media1.download.MediaDownloads;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.AnalyticsEventInfo;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.network.download.ProgressListener;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.uri.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Плеер аудио и видео
 */
public class MediaManager implements MediaDownloadManager.OnChangeListener, PlayerItemCallback {
	public static AnalyticsEventInfo PLAYER_AT_25;
	public static AnalyticsEventInfo PLAYER_AT_50;
	public static AnalyticsEventInfo PLAYER_AT_75;
	public static AnalyticsEventInfo PLAYER_AT_95;
	/**
	 * Static and not assigned in this class; tracked on the old item when a user-started skip
	 * plays another item.
	 */
	public static AnalyticsEventInfo PLAYER_SKIP_TO_NEXT;
	public static boolean IS_PLAYING;

	private static MediaManager sInstance;

	public static MediaManager getInstance() {
		if (sInstance == null)
			sInstance = new MediaManager();
		return sInstance;
	}

	private MediaManager() {}

	// activity passed to play items
	private Activity mContext;

	/**
	 * Uses the first external cache dir, or the internal cache dir when that list is empty or its
	 * first entry is null, and appends media_downloads; for a cache dir /x/cache the downloads
	 * live in /x/cache/media_downloads.
	 */
	public void init(Activity context) {
		mContext = context;
		String path = null;
		File[] extCacheDirs = ContextCompat.getExternalCacheDirs(context);
		if (extCacheDirs != null && extCacheDirs.length > 0 && extCacheDirs[0] != null) {
			path = extCacheDirs[0].getPath();
		}
		if (path == null) {
			path = context.getCacheDir().getPath();
		}
		path += "/media_downloads";
		mDownloadManager = new MediaDownloadManager(new File(path), this);
	}

	// media listener
	private MediaListener mMediaListener;

	/**
	 * Only one listener is kept; adding replaces the previous one.
	 */
	public void addMediaListener(MediaListener l) {
		mMediaListener = l;
	}

	/**
	 * Clears only when the same listener is passed, so a late removal by an old listener leaves a
	 * newer one in place.
	 */
	public void removeMediaListener(MediaListener l) {
		if (mMediaListener == l)
			mMediaListener = null;
	}

	// play progress
	private List<PlayListener> mPlayListeners = new ArrayList<PlayListener>();
	private PlayItem mPlayItem;
	private VideoHolderCallback mHolderCallback;
	/**
	 * Kept in memory only; getSavedPosition returns 0 for an id with no entry.
	 */
	private Map<String, Integer> mSavedPositions = new HashMap<String, Integer>();

	private NewManager getManager() {
		return NewManager.getInstance();
	}

	private Template getTemplateModel() {
		return getManager().getTemplateModel();
	}

	// pause recreate activity, etc
	public void onPause() {
		if (mPlayItem != null)
			mPlayItem.onPause();
	}

	public void onResume() {
		if (mPlayItem != null)
			mPlayItem.onResume();
	}

	public void recreateMedia() {
		if (mPlayItem != null) {
			mPlayItem.recreate();
		}
	}

	/**
	 * The current listener is not told that playback stopped.
	 */
	public void destroy() {
		if (mPlayItem != null) {
			mPlayItem.destroy();
			mPlayItem = null;
		}
		mDownloadManager.destroy();
	}

	// player actions
	private PlayItem createPlayItemFromUri(String id, int tagId, Uri uri, String collection) {
		// Each item captures the activity and media listener that are current when it is built.
		return new PlayItem(mContext, mMediaListener, this, id, tagId, uri, collection);
	}

	/**
	 * Returns an AppMessage only when a video is locked; every other path, including starting
	 * nothing, returns null.
	 */
	public AppMessage playMedia(TouchNodeMediaPlay m, String collection) {
		if (m.articleId == null)
			return null;
		PlayItem playItem = null;
		if (mPlayItem != null && mPlayItem.is(m.articleId, m.tagId))
			playItem = mPlayItem;
		// Acts on the current item whatever article is named: with A playing, PLAY_PAUSE for
		// article B still pauses A, and on a paused item it does nothing.
		if (m.command == Command.PLAY_PAUSE) {
			if (mPlayItem != null && mPlayItem.playlist.isPlaying)
				mPlayItem.playPause();
			return null;
		}
		if (m.command == Command.PLAY_RESUME) {
			if (mPlayItem != null && !mPlayItem.playlist.isPlaying)
				mPlayItem.playPause();
			return null;
		}
		// Asking again for the item already loaded toggles it, unless onlyNewPlay makes the repeat
		// a no-op.
		if (playItem != null) {
			if (!m.onlyNewPlay)
				playItem.playPause();
			return null;
		}
		// A non-positive tag id starts nothing.
		if (m.tagId <= 0)
			return null;

		// The lock check runs only for video and before any item is built.
		if (m.isVideo) {
			AppMessage appMessage = isVideoLocked(m.articleId, m.tagId);
			if (appMessage != null)
				return appMessage;
		}

		// An article missing from downloads leaves playItem null, so nothing plays; a download
		// without a local file falls back to the article's tag URL.
		if (m.fromDownloads) {
			MediaDownloadItem item = getDownloads().getItem(m.articleId);
			if (item != null) {
				if (item.file != null)
					playItem = createPlayItemFromUri(m.articleId, m.tagId, Uri.fromFile(item.file), collection);
				else
					playItem = createPlayItem(m.articleId, m.tagId, false, collection);

				if (playItem != null)
					playItem.fromDownloads = true;
			}
		} else if (m.uri != null) {
			playItem = createPlayItemFromUri(m.articleId, m.tagId, m.uri, collection);
		} else {
			playItem = createPlayItem(m.articleId, m.tagId, m.isVideo, collection);
		}

		// VAST and the start position are applied only to video items.
		if (playItem != null) {
			playItem.isVideo = m.isVideo;
			playItem.playInBackground = (m.command == Command.PLAY_BACKGROUND);
			if (playItem.isVideo) {
				String vast = getTemplateModel().getArticleVast(playItem.id);
				if (vast != null) {
					LogSystem.d("vast for article " + playItem.id + " is " + vast);
					playItem.setVast(vast);
				}
				playItem.initStartPosition(m.startPosition);
			}
			playNewItem(playItem);
		}
		return null;
	}

	/**
	 * The geo lock is checked first, so an article that is both geo-locked and secured gets
	 * VIDEO_COUNTRY.
	 */
	private AppMessage isVideoLocked(String articleId, int tagId) {
		if (getTemplateModel().isArticleGeoLocked(articleId)) {
			return AppMessage.VIDEO_COUNTRY;
		}
		Data data = getTemplateModel().getData(articleId);
		if ((data != null) && Portal.getInstance().isDataSecured(tagId, data))
			return AppMessage.VIDEO_SECURED;
		return null;
	}

	/**
	 * Returns null when there is no data or no URL. When a video's tag is empty, the remote plugin
	 * may give a URL directly or only a fetch request; in the second case a dim waiting dialog is
	 * shown, the fetch runs, and null is returned now while the item is built and played later.
	 */
	private PlayItem createPlayItem(final String articleId, final int tagId, final boolean isVideo, final String collection) {
		Data data = getTemplateModel().getData(articleId);
		if (data == null) {
			return null;
		}
		String value = data.getTagValue(tagId);
		if (value == null) {
			if (isVideo) {
				GMPlugIn p = ExternalManagers.getRemoteVideoPlugin();
				if (p != null) {
					// remote video id: tag 18, falls back to the base id
					String remoteId = data.getTagValue(18);
					if (remoteId == null)
						remoteId = data.baseId;
					if (remoteId != null) {
						GMPlugIn.RemoteVideoResult r = p.getRemoteVideoArticles(articleId, remoteId);
						value = r.url;
						if (value == null && r.fetchRequest != null) {
							getManager().showWaitingDialog(TaskRunMode.DIM);
							ExternalManagers.fetchData(r.fetchRequest, new FetchListener() {
								@Override
								public void onFetchFinished(FetchResult result) {
									getManager().closeWaitingDialog();
									if (result.update) {
										// The retry takes this same path, so if the plugin again
										// returns only a fetch request, another fetch starts.
										PlayItem item = createPlayItem(articleId, tagId, true, collection);
										if (item != null) {
											item.isVideo = true;
											item.playInBackground = false;
											// Played directly as a foreground video, without the
											// VAST and start-position setup that playMedia adds.
											playNewItem(item);
										}
									}
								}
							});
						}
					}
				}
			}
			if (value == null)
				return null;
		}
		// The tag value goes through UriUtils.encodeURL before it is parsed into the play URI.
		return createPlayItemFromUri(articleId, tagId, Uri.parse(UriUtils.encodeURL(value)), collection);
	}

	@Override
	public boolean playNextMedia(boolean fromUser) {
		return playSiblingMedia(true, fromUser);
	}
	public void playPrevMedia(boolean fromUser) {
		playSiblingMedia(false, fromUser);
	}

	private boolean playSiblingMedia(final boolean next, final boolean fromUser) {
		if (mPlayItem == null)
			return false;

		// get next article
		PlayItem playItem = null;
		if (mPlayItem.fromDownloads) {
			MediaDownloadItem downloadItem;
			if (next)
				downloadItem = getDownloads().getNextAudioItem(mPlayItem.id);
			else
				downloadItem = getDownloads().getPrevAudioItem(mPlayItem.id);
			// When the neighbour is the current download itself, as with a single download,
			// nothing new is played.
			if (!mPlayItem.id.equals(downloadItem.dataId)) {
				if (downloadItem.file != null)
					playItem = createPlayItemFromUri(downloadItem.dataId, downloadItem.tagId,
						Uri.fromFile(downloadItem.file), mPlayItem.collection);
				else
					playItem = createPlayItem(downloadItem.dataId, downloadItem.tagId, false, mPlayItem.collection);

				if (playItem != null)
					playItem.fromDownloads = true;
			}
		} else {
			Data data = getTemplateModel().getData(mPlayItem.id);
			// External articles are navigated by the UI through openSiblingMediaPage; playback
			// here is left unchanged.
			if (data instanceof ExternalData) {
				if (mMediaListener != null) {
					mMediaListener.openSiblingMediaPage(next);
				}
				return false;
			}

			// get next article
			String nextArticleId = null;
			String collection = mPlayItem.collection;
			// Only the lookup uses this fallback; the new item below still gets
			// mPlayItem.collection.
			if (collection == null && data != null)
				collection = data.firstCollection;
			if (next) {
				nextArticleId = getTemplateModel().findNextArticle(mPlayItem.id, collection, true);
			} else {
				nextArticleId = getTemplateModel().findPrevArticle(mPlayItem.id, collection, true);
			}

			// create play item
			if (nextArticleId == null)
				return false;
			// An empty id means the collection needs more articles. They are loaded first, then
			// the same step is retried with the same direction and fromUser flag when they came.
			if ("".equals(nextArticleId)) {
				getManager().showWaitingDialog(TaskRunMode.DIM);
				ExternalCollectionsManager mgr = (ExternalCollectionsManager)ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
				mgr.loadMoreArticles(collection, next, new FetchListener() {
					@Override
					public void onFetchFinished(FetchResult result) {
						getManager().closeWaitingDialog();
						// a part that fails to load ends the walk
						if (result.update) {
							playSiblingMedia(next, fromUser);
						}
					}
				});
				return false;
			}

			// Stops a walk that lands back on the current article from restarting it.
			if (mPlayItem.is(nextArticleId, mPlayItem.tagId)) {
				return false;
			}

			if (mPlayItem.isVideo) {
				AppMessage appMessage = isVideoLocked(nextArticleId, mPlayItem.tagId);
				if (appMessage != null) {
					// A locked neighbour shows its message in the template UI and ends the walk.
					getManager().getTemplateUIContainer().onPlayMedia(appMessage);
					return false;
				}
			}

			playItem = createPlayItem(nextArticleId, mPlayItem.tagId, mPlayItem.isVideo, mPlayItem.collection);
		}

		if (playItem != null) {
			// Must run before playNewItem, which destroys the item that tracks the event.
			if (fromUser) {
				mPlayItem.trackEvent(PLAYER_SKIP_TO_NEXT);
			}
			// copy state
			playItem.isVideo = mPlayItem.isVideo;
			playItem.playInBackground = mPlayItem.playInBackground;
			if (playItem.isVideo) {
				String vast = getTemplateModel().getArticleVast(playItem.id);
				if (vast != null)
					playItem.setVast(vast);
			}
			playNewItem(playItem);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The old item is destroyed before the new one is set up, and a bound holder is attached
	 * before open.
	 */
	private void playNewItem(PlayItem playItem) {
		LogSystem.d("playNewItem " + playItem.playUrl);
		// stop previous
		if (mPlayItem != null) {
			mPlayItem.destroy();
		}

		// start new
		mPlayItem = playItem;
		mPlayItem.initPlaylist();
		if (mHolderCallback != null)
			mPlayItem.setHolderCallback(mHolderCallback);
		mPlayItem.open();

		// notify listener
		if (mMediaListener != null)
			mMediaListener.onPlayItemChanged();
	}

	/**
	 * The listener is notified only when an item was actually stopped.
	 */
	public void stopMedia() {
		if (mPlayItem != null) {
			mPlayItem.destroy();
			mPlayItem = null;

			if (mMediaListener != null)
				mMediaListener.onPlayItemChanged();
		}
	}

	// play progress

	public void addPlayListener(PlayListener listener) {
		// Posts the current progress at once, so a new listener does not wait for the next update.
		mPlayListeners.add(listener);
		if (mPlayItem != null) {
			mPlayItem.postProgressToListener(listener);
		}
	}

	public void removePlayListener(PlayListener listener) {
		mPlayListeners.remove(listener);
	}

	@Override
	public void postProgress(float progress, int duration) {
		for (PlayListener l : mPlayListeners) {
			l.onProgressChanged(progress, duration);
		}
	}

	@Override
	public void lockSlider() {
		for (PlayListener l: mPlayListeners)
			l.lockSlider();
	}

	@Override
	public void unlockSlider() {
		for (PlayListener l: mPlayListeners)
			l.unlockSlider();
	}


	public void seekToProgress(float progress) {
		if (mPlayItem != null) {
			mPlayItem.seekToProgress(progress);
		}
	}

	public String getPlayItemId() {
		return mPlayItem != null ? mPlayItem.id : null;
	}

	public boolean isPlaying(String articleId) {
		return mPlayItem != null && mPlayItem.id.equals(articleId) && mPlayItem.playlist.isPlaying;
	}

	/**
	 * Video on a phone keeps playing and is recreated only on SDK 19 or lower; video elsewhere is
	 * destroyed; audio is destroyed unless it plays in the background. The listener is not
	 * notified of these stops.
	 */
	public void onPageLeaved(boolean phone) {
		if (mPlayItem != null) {
			if (mPlayItem.isVideo) {
				if (phone) {
					if (Build.VERSION.SDK_INT <= 19) {
						mPlayItem.recreate();
					}
				} else {
					mPlayItem.destroy();
					mPlayItem = null;
				}
			} else {
				if (!mPlayItem.playInBackground) {
					mPlayItem.destroy();
					mPlayItem = null;
				}
			}
		}
	}

	public void bindVideoHolder(VideoHolderCallback holder) {
		// Remembered so that items started later get the holder in playNewItem.
		mHolderCallback = holder;
		if (mPlayItem != null)
			mPlayItem.setHolderCallback(mHolderCallback);
	}

	public void unbindVideoHolder(VideoHolderCallback holder) {
		// Only the holder that is bound can unbind itself.
		if (mHolderCallback == holder) {
			mHolderCallback = null;
			if (mPlayItem != null)
				mPlayItem.setHolderCallback(null);
		}
	}

	public int getPlayerWidth() {
		return mPlayItem != null ? mPlayItem.getWidth() : 0;
	}

	public int getPlayerHeight() {
		return mPlayItem != null ? mPlayItem.getHeight() : 0;
	}

	public boolean isVastOpened() {
		return mPlayItem != null && mPlayItem.isVastOpened();
	}

	public void seekToStart() {
		if (mPlayItem != null)
			mPlayItem.seekToStart();
	}

	@Override
	public int getSavedPosition(String id) {
		Integer i = mSavedPositions.get(id);
		return i != null ? i : 0;
	}

	@Override
	public void savePosition(String id, int position) {
		mSavedPositions.put(id, position);
	}

	@Override
	public void onBufferingUpdated(float progress) {
		for (PlayListener l : mPlayListeners) {
			l.onSecondaryProgressChanged(progress);
		}
	}

	@Override
	public void trackEvent(AnalyticsEventInfo event, String label) {
		// The label is forwarded, and the third argument is always null.
		getManager().trackEvent(event, label, null);
	}

	// media Download Manager
	private MediaDownloadManager mDownloadManager;

	@Override
	public void onDownloadsChanged() {
		if (mMediaListener != null) {
			mMediaListener.onMediaDownloadsChanged();
		}
	}

	public void checkDatas(Template m, Set<String> removedIds) {
		mDownloadManager.checkDatas(m, removedIds);
	}

	public MediaDownloads getDownloads() {
		return mDownloadManager.getDownloads();
	}

	public void download(String articleId, int tagId) {
		// The current item's tag id is passed, or -1 when nothing is playing.
		int loadingTagId = mPlayItem != null ? mPlayItem.tagId : -1;
		mDownloadManager.download(articleId, tagId, loadingTagId);
	}

	public void deleteDownloaded(String articleId) {
		mDownloadManager.deleteDownloaded(articleId);
	}

	public String getDownloadSize(String articleId) {
		return mDownloadManager.getDownloadSize(articleId);
	}

	public boolean isDownloaded(String articleId) {
		return mDownloadManager.isDownloaded(articleId);
	}

	public void addDownloadProgressListener(ProgressListener listener) {
		mDownloadManager.addDownloadProgressListener(listener);
	}

	public void removeDownloadProgressListener(ProgressListener listener) {
		mDownloadManager.removeDownloadProgressListener(listener);
	}

	public boolean isDownloadInProgress(String articleId) {
		return mDownloadManager.isDownloadInProgress(articleId);
	}

	public void shuffle() {
		mDownloadManager.shuffle();
	}
}
