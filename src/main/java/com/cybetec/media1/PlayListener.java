/*
 * Receives progress, secondary progress and slider lock/unlock updates.
 */
package com.cybetec.media1;

public interface PlayListener {

	void onProgressChanged(float progress, int duration);
	void onSecondaryProgressChanged(float progress);
	void lockSlider();
	void unlockSlider();

}
