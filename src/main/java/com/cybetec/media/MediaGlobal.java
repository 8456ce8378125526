/*
 * Holds media state shared across players. A flag records whether playback is active, and it is
 * kept in step by MyMediaPlayer. A single current Playlist is reused for repeated requests of the
 * same content URI.
 */
package com.cybetec.media;

import android.content.Context;
import android.net.Uri;

public class MediaGlobal {
	
	static boolean IS_PLAYING;
	
	public static boolean isPlaying() {
		return IS_PLAYING;
	}

	private static Playlist sCurrentPlaylist;

	static Playlist createPlaylist(Context context, Uri uri, String adTagUrl) {
		// When the URI matches, the existing playlist is returned and the new context and ad tag
		// are ignored.
		if (sCurrentPlaylist != null && uri.equals(sCurrentPlaylist.content.uri)) {
			return sCurrentPlaylist;
		}

		sCurrentPlaylist = new Playlist(context, uri, adTagUrl);
		return sCurrentPlaylist;
	}

	public static void destroyCurrentPlaylist() {
		if (sCurrentPlaylist != null) {
			sCurrentPlaylist.destroy();
			sCurrentPlaylist = null;
		}
	}

}
