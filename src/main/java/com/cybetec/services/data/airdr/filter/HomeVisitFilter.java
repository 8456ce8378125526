package com.cybetec.services.data.airdr.filter;

import com.cybetec.services.data.airdr.AirDrConstants;

/**
 * Home visits only: value 2 of the visit place radio.
 */
public class HomeVisitFilter extends BaseFilter {
	static final int HOME = 2;

	@Override
	public boolean isEnabled() {
		return radio(AirDrConstants.RADIO_VISIT_PLACE).isSelected(HOME);
	}

	/**
	 * Switches home visits only on, or back to any place.
	 */
	public void toggle() {
		if (isEnabled()) {
			reset();
		} else {
			radio(AirDrConstants.RADIO_VISIT_PLACE).select(HOME);
		}
	}

	@Override
	public void reset() {
		radio(AirDrConstants.RADIO_VISIT_PLACE).clear();
	}

	@Override
	public int getTitleIndex() {
		return 3;
	}
}
