package com.cybetec.media;

/**
 * Told when the player knows the video's size, so the surface can be fitted to it.
 */
interface VideoCallbacks {

	void onVideoSizeKnown();
}
