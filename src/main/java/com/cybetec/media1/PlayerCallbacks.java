package com.cybetec.media1;

/**
 * What MyMediaPlayer reports to the item that plays through it.
 */
interface PlayerCallbacks {

	void onStateChanged(int state);

	void playModeChanged(boolean play);

	void bufferingUpdated(int percent);

	/** Position and duration in ms; the duration is -1 while not prepared. */
	void positionUpdated(int position, int duration);

	void showController();

	void onCompletion();

	void onVideoSizeKnown();
}
