package com.cybetec.services.data.airdr;

/**
 * Told once when a request to the appointments server ends; result is true on success.
 */
public interface UpdateListener {
	void onFinished(boolean result);
}
