package com.cybetec.services.beacon;

import android.text.TextUtils;

/**
 * One beacon region to watch: its three beacon ids, the article it stands for and the notification
 * shown on entering it. Stored as JSON by BeaconsManager, so it keeps a no-argument constructor.
 */
public class BeaconRegionData {
	public String uniqueId;
	public String id1;
	public String id2;
	public String id3;
	public String articleId;
	public String notificationTitle;
	public String notificationCommand;

	public BeaconRegionData() {}

	public BeaconRegionData(String articleId, String id1, String id2, String id3, String notificationTitle,
			String notificationCommand) {
		this.articleId = articleId;
		this.id1 = id1;
		this.id2 = id2;
		this.id3 = id3;
		this.notificationTitle = notificationTitle;
		this.notificationCommand = notificationCommand;
		uniqueId = getBeaconUniqueID(id1, id2, id3);
	}

	/**
	 * The key of a beacon from its three ids, compared without case, for example "uuid;1;2".
	 */
	public static String getBeaconUniqueID(String id1, String id2, String id3) {
		return (id1 + ";" + id2 + ";" + id3).toLowerCase();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BeaconRegionData)) {
			return false;
		}
		BeaconRegionData other = (BeaconRegionData) o;
		return TextUtils.equals(uniqueId, other.uniqueId) && TextUtils.equals(articleId, other.articleId)
				&& TextUtils.equals(notificationTitle, other.notificationTitle)
				&& TextUtils.equals(notificationCommand, other.notificationCommand);
	}

	@Override
	public int hashCode() {
		return uniqueId != null ? uniqueId.hashCode() : 0;
	}

	@Override
	public String toString() {
		return uniqueId + " -> " + articleId;
	}
}
