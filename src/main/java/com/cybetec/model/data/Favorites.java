/*
 * Keeps the favourite records by plugging Preferences into CacheDataItems: the base class turns
 * each saved string back into a FavoriteItem through newItem and writes its state as one string
 * through saveInPrefs.
 */
package com.cybetec.model.data;

import com.cybetec.cart.CacheDataItems;
import com.cybetec.module.application.Preferences;

/**
 * Class to save favorites in preferences
 */

public class Favorites extends CacheDataItems<FavoriteItem> {

	@Override
	protected FavoriteItem newItem(String str) {
		return new FavoriteItem(str);
	}

	@Override
	protected void saveInPrefs(String data) {
		Preferences.getInstance().setFavorites(data);
	}

	@Override
	protected String restoreFromPrefs() {
		return Preferences.getInstance().getFavorites();
	}

	public boolean addItem(Data data) {
		return addItem(new FavoriteItem(data));
	}

	/**
	 * Looks the item up by the record's id and returns the new state: false after a removal, true
	 * after an add.
	 */
	public boolean toggle(Data data) {
		FavoriteItem i = getItem(data.id);
		if (i != null) {
			removeItem(i);
			return false;
		} else {
			addItem(new FavoriteItem(data));
			return true;
		}
	}
}
