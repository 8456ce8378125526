package com.cybetec.media;

/**
 * What MyMediaPlayer reports to the view that plays through it.
 */
interface PlayerCallbacks {

	void onStateChanged(int state);

	void playModeChanged(boolean play);

	void bufferingUpdated(int percent);

	/** Position and duration in ms; the duration is -1 while not prepared. */
	void positionUpdated(int position, int duration);

	void showControls(boolean show);

	void onCompletion();
}
