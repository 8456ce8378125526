package com.cybetec.services.data.airdr.availability;

/**
 * Told when an availability item is made or dropped, so the owner can register its data.
 */
public interface AvailabilityCallback {
	void onItemCreated(AvailabilityItem item);
	void onItemDestroyed(AvailabilityItem item);
}
