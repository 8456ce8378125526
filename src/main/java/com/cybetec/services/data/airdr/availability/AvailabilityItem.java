package com.cybetec.services.data.airdr.availability;

import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;

/**
 * One row of an availability, shown through an ExternalData whose tags the subclass answers. The
 * data is announced to the availability's callback when made and when destroyed.
 */
public abstract class AvailabilityItem {
	protected final Availability mAvailability;
	public final ExternalData data;

	AvailabilityItem(Availability availability) {
		mAvailability = availability;
		data = new ExternalData(ExternalManagers.getNextArticleId()) {
			@Override
			protected String getExternalTagData(int tag) {
				return AvailabilityItem.this.getTagValue(tag);
			}
		};
		if (mAvailability.callback != null) {
			mAvailability.callback.onItemCreated(this);
		}
	}

	public String getId() {
		return data.id;
	}

	protected abstract String getTagValue(int tag);

	public void destroy() {
		if (mAvailability.callback != null) {
			mAvailability.callback.onItemDestroyed(this);
		}
	}
}
