/*
 * UI-side hooks that the media player calls when the current item, its play state, ad containers,
 * downloads or sibling pages change.
 */
package com.cybetec.media1;

import android.view.View;

public interface MediaListener {
	public abstract void onPlayItemChanged();
	public abstract void updatePlayPauseButton();
	public abstract void addMediaAdContainer(View v);
	public abstract void removeMediaAdContainer(View v);
	public abstract void onMediaPlayCompletion();
	public abstract void onMediaDownloadsChanged();
	public abstract void openSiblingMediaPage(boolean next);
}
