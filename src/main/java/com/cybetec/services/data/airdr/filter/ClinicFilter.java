package com.cybetec.services.data.airdr.filter;

import com.cybetec.services.data.airdr.AirDrConstants;

/**
 * Visits at the clinic only: value 1 of the visit place radio.
 */
public class ClinicFilter extends BaseFilter {
	static final int CLINIC = 1;

	@Override
	public boolean isEnabled() {
		return radio(AirDrConstants.RADIO_VISIT_PLACE).isSelected(CLINIC);
	}

	@Override
	public void reset() {
		radio(AirDrConstants.RADIO_VISIT_PLACE).clear();
	}

	@Override
	public int getTitleIndex() {
		return 2;
	}
}
