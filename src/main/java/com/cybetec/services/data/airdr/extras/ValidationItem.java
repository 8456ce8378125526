package com.cybetec.services.data.airdr.extras;

/**
 * Which parts of the extras are filled in: the notes of every extra, the amount of every extra.
 */
public class ValidationItem {
	private final boolean mNotes;
	private final boolean mAmount;

	public ValidationItem(boolean notes, boolean amount) {
		mNotes = notes;
		mAmount = amount;
	}

	public boolean isValid() {
		return mNotes && mAmount;
	}

	public boolean getNotes() {
		return mNotes;
	}

	public boolean getAmount() {
		return mAmount;
	}
}
