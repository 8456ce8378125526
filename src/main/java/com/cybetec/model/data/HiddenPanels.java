/*
 * Records which panels are hidden, per panel id and per key, where the key is only tagField and
 * tagVal is ignored. A null key stands for the whole panel: hide with a null key marks a panel
 * with no entry as hideAll, and show with a null key drops the entry. isHidden treats a panel with
 * no entry as shown. For a hideAll panel a key stays hidden unless it is in needShow; otherwise a
 * key is hidden only if it is in needHide. hide and show return whether anything changed.
 */
package com.cybetec.model.data;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class HiddenPanels {
	private class HiddenPanel {
		boolean hideAll;
		List<String> needShow = new ArrayList<String>(); 
		List<String> needHide = new ArrayList<String>(); 
	}
	private SparseArray<HiddenPanel> panels = new SparseArray<HiddenPanel>(); 
	
	public boolean isHidden(int panelId, String tagField, String tagVal) {
		HiddenPanel p = panels.get(panelId);
		if (p != null) {
			String key = getKey(tagField, tagVal);
			if (key == null) {
				// A panel with any entry is always hidden for a null key.
				return true;
			}
			if (p.hideAll) {
				return !p.needShow.contains(key);
			} else {
				return p.needHide.contains(key);
			}
		}
		return false;
	}
	
	public boolean hide(int panelId, String tagField, String tagVal) {
		boolean changed = false;
		HiddenPanel p = panels.get(panelId);
		String key = getKey(tagField, tagVal);
		// A null key on a panel that already has an entry changes nothing and returns false, even
		// when that panel is not hideAll.
		if (key == null) {
			if (p == null) {
				p = new HiddenPanel();
				p.hideAll = true;
				panels.put(panelId, p);
				changed = true;
			} 
			
		} else {
			if (p == null) {
				// A panel first created for a key is not hideAll, so only that key is hidden.
				p = new HiddenPanel();
				panels.put(panelId, p);
			} 
			if (p.needShow.contains(key)) {
				p.needShow.remove(key);
				changed = true;
			}
			if (!p.needHide.contains(key)) {
				p.needHide.add(key);
				changed = true;
			}
		}
		return changed;
	}

	public boolean show(int panelId, String tagField, String tagVal) {
		boolean changed = false;
		HiddenPanel p = panels.get(panelId);
		if (p != null) {
			String key = getKey(tagField, tagVal);
			if (key == null) {
				// Removing the entry also drops its per-key lists, so any key hidden earlier
				// becomes visible.
				panels.remove(panelId);
				changed = true;
			} else {
				if (!p.needShow.contains(key)) {
					p.needShow.add(key);
					changed = true;
				}
				if (p.needHide.contains(key)) {
					p.needHide.remove(key);
					changed = true;
				}
			}
		}
		return changed;
	}

	private String getKey(String tagField, String tagVal) {
		// only the tag field is used as the key for now
		return tagField;
	}
}
