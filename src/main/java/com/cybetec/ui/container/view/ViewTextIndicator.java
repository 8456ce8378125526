/*
 * Shows text that the node builds, and rebuilds it whenever the linked panel it tracks reports a
 * new page.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

import com.cybetec.calc.node.ui.UINodeTextIndicator;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.util.text.TextViewUtils;

public class ViewTextIndicator extends AppCompatTextView implements ILinkToPanel {

	UINodeTextIndicator nodeText;

	public ViewTextIndicator(Context context, UINodeTextIndicator node) {
		super(context);

		nodeText = node;

		// apply text style
		TextViewUtils.setTextStyle(this, nodeText);
		TextViewUtils.setAlignedText(this, nodeText, nodeText.buildText(), false);
	}

	@Override
	public void onLinkedPanelChanged(int panelId, int page, int overlay, String hash) {
		if (TextViewUtils.checkLinkedPanel(nodeText.link, panelId, hash)) {
			// current is updated before buildText so the rebuilt text reflects the new page.
			nodeText.current = page;
			TextViewUtils.setAlignedText(this, nodeText, nodeText.buildText(), false);
			invalidate();
		}
	}
}
