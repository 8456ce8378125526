/*
 * Keeps pages grouped by group id in insertion order, each group holding a portrait and a
 * landscape slot. addPage fills the groups, findPage picks a page with a default fallback, and
 * findNextGroup steps through the groups cyclically.
 */
package com.cybetec.model.data;

import android.content.res.Configuration;

import java.util.ArrayList;

class SinglePage {

	private final ArrayList<SinglePageGroup> mGroups = new ArrayList<SinglePageGroup>();

	public int id;

	void addPage(Page page) {
		SinglePageGroup group = null;
		for (int i = 0; i < mGroups.size(); i++) {
			SinglePageGroup g = mGroups.get(i);
			if (g.id == page.m.group) {
				group = g;
				break;
			}
		}

		if (group == null) {
			group = new SinglePageGroup();
			group.id = page.m.group;
			mGroups.add(group);
		}

		// Display 1 fills only the portrait slot, 2 only the landscape slot, and any other value
		// both; a later page in the same group replaces the earlier one.
		if (page.m.display != 2) {
			group.portrait = page;
		}
		if (page.m.display != 1) {
			group.landscape = page;
		}
	}

	/**
	 * Returns the requested group's page for the orientation, or else its other-orientation page.
	 * A missing group yields the default group's page (the first group when defaultGroup is 0),
	 * which may be null.
	 */
	Page findPage(int groupId, int orientation, int defaultGroup) {
		Page page = null;
		Page defaultPage = null;

		for (int i = 0; i < mGroups.size(); i++) {
			SinglePageGroup group = mGroups.get(i);
			if ((group.id != groupId) && (defaultPage != null)) {
				continue;
			}

			Page tempPage = null;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (group.landscape != null) {
					tempPage = group.landscape;
				}
				else {
					tempPage = group.portrait;
				}
			}
			else {
				if (group.portrait != null) {
					tempPage = group.portrait;
				}
				else {
					tempPage = group.landscape;
				}
			}

			if (group.id == groupId) {
				page = tempPage;
			}

			if ((defaultPage == null)
					&& ((defaultGroup == 0) || (group.id == defaultGroup))) {
				defaultPage = tempPage;
			}
		}

		if (page == null) {
			page = defaultPage;
		}

		return page;
	}

	/**
	 * Example: with groups 3, 5 and 7, group 7 wraps to 3; an unknown id is returned unchanged.
	 */
	int findNextGroup(int group) {
		int result = group;
		int n = mGroups.size();

		for (int i = 0; i < n; i++) {
			SinglePageGroup g = mGroups.get(i);
			if (g.id == group) {
				if (i < n - 1) {
					result = mGroups.get(i + 1).id;
				}
				else {
					result = mGroups.get(0).id;
				}
				break;
			}
		}

		return result;
	}
}
