package com.cybetec.services.data.airdr.filter;

import com.cybetec.services.data.airdr.AirDrConstants;

/**
 * Distances from a chosen address (value 1 of the location radio) instead of from the device
 * location.
 */
public class LocationFilter extends BaseFilter {
	static final int ADDRESS = 1;

	@Override
	public boolean isEnabled() {
		return radio(AirDrConstants.RADIO_LOCATION).isSelected(ADDRESS);
	}

	public void select() {
		radio(AirDrConstants.RADIO_LOCATION).select(ADDRESS);
	}

	@Override
	public void reset() {
		radio(AirDrConstants.RADIO_LOCATION).clear();
	}

	@Override
	public int getTitleIndex() {
		return 1;
	}
}
