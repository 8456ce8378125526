package com.cybetec.services.data.airdr.extras;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra charges of an appointment, each shown as a record: tag 12 its notes, tag 17 its
 * amount, tag 33 the currency. A value typed into a record (put on it as a tag value) is read
 * back from it. Records are registered under the appointment once init has run.
 */
public abstract class Extras {
	protected final List<ExternalData> mItems = new ArrayList<ExternalData>();
	protected final String mCurrency;
	private String mParentId;

	protected Extras(String currency) {
		mCurrency = currency;
	}

	/**
	 * Registers the records as children of the appointment record parentId.
	 */
	public void init(String parentId) {
		mParentId = parentId;
		for (ExternalData item : mItems) {
			register(item);
		}
	}

	public void destroyData() {
		for (ExternalData item : mItems) {
			ExternalManagers.removeExternalData(item);
		}
		mParentId = null;
	}

	protected ExternalData addItem(final String notes, final String amount) {
		ExternalData item = new ExternalData(ExternalManagers.getNextArticleId()) {
			@Override
			protected String getExternalTagData(int tag) {
				switch (tag) {
					case 12: return notes;
					case 17: return amount;
					case 33: return mCurrency;
				}
				return null;
			}
		};
		mItems.add(item);
		if (mParentId != null) {
			register(item);
		}
		return item;
	}

	private void register(ExternalData item) {
		item.parentId = mParentId;
		ExternalManagers.addExternalData(item);
	}

	public int getCount() {
		return mItems.size();
	}

	/**
	 * The sum of the amounts; an amount that is not a number counts 0.
	 */
	public double getAmount() {
		double sum = 0;
		for (ExternalData item : mItems) {
			sum += ParseUtils.parseFloat(item.getTagValue(17), 0);
		}
		return sum;
	}

	public List<Data> getDataList() {
		return new ArrayList<Data>(mItems);
	}
}
