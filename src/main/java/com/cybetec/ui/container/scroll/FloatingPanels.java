package com.cybetec.ui.container.scroll;

import android.view.ViewGroup;

import com.cybetec.ui.container.UIContainerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating panels of a scroll container: one per parent and align, each pairing an auto-hide
 * panel with a snap panel. Scrolling forward hides the auto-hide panels of the scrolled axis and
 * scrolling back shows them.
 */
class FloatingPanels {

	private final List<ViewGroup> mParents = new ArrayList<ViewGroup>();
	private final List<Integer> mAligns = new ArrayList<Integer>();
	private final List<FloatingPanel> mPanels = new ArrayList<FloatingPanel>();

	void addAutoHideView(ViewGroup parent, UIContainerView view, int align) {
		FloatingPanel panel = getPanel(parent, align);
		panel.autoHideView = view;
		panel.onViewAdded();
	}

	void addSnapView(ViewGroup parent, UIContainerView view, int align) {
		FloatingPanel panel = getPanel(parent, align);
		panel.snapView = view;
		panel.onViewAdded();
	}

	private FloatingPanel getPanel(ViewGroup parent, int align) {
		for (int i = 0; i < mPanels.size(); i++) {
			if (mParents.get(i) == parent && mAligns.get(i) == align) {
				return mPanels.get(i);
			}
		}
		FloatingPanel panel = new FloatingPanel(parent, align);
		mParents.add(parent);
		mAligns.add(align);
		mPanels.add(panel);
		return panel;
	}

	/**
	 * A positive delta scrolls forward (hides), a negative one back (shows). Aligns 0 and 1 (top
	 * and bottom) follow vertical scrolls, the others horizontal ones.
	 */
	void onScroll(boolean vertical, int delta) {
		if (delta == 0) {
			return;
		}
		for (int i = 0; i < mPanels.size(); i++) {
			int align = mAligns.get(i);
			boolean verticalPanel = align == 0 || align == 1;
			if (verticalPanel != vertical) {
				continue;
			}
			if (delta > 0) {
				mPanels.get(i).hideAutoHideView();
			} else {
				mPanels.get(i).showAutoHideView(true);
			}
		}
	}
}
