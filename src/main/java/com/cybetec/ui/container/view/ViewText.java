/*
 * Shows a UINodeText as styled, aligned text, opens hyperlinks tapped in it and restyles itself
 * when its focus state changes. Focus is computed once at construction. It is then updated by the
 * linked panel and dynamic focus callbacks through updateFocus, which restyles only on a real
 * change. A visibility controller exists only when visibleFlag is positive and is destroyed in
 * onDelete.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cybetec.calc.node.ui.UINodeText;
import com.cybetec.ui.Environment;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IDynamicFocusView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.util.parser.LinkSpan;
import com.cybetec.util.text.TextViewUtils;

public class ViewText extends AppCompatTextView implements ILinkToPanel, IDynamicFocusView, ILifeCycle {

    private UIContainerView mParent;
    UINodeText              nodeText;
    VisibilityControllerView visibilityController;

    public ViewText(Context context, UIContainerView parent, UINodeText node) {
        super(context);
        mParent = parent;
        nodeText = node;
        // Focus is set before styling so the first style matches the node's focus state.
        nodeText.currentFocus = nodeText.inFocus(mParent.getPageContainer());
        TextViewUtils.setTextStyle(this, nodeText);
        TextViewUtils.setAlignedText(this, nodeText, nodeText.text, true);

        if (nodeText.visibleFlag > 0) {
            visibilityController = new VisibilityControllerView(this, nodeText);
         }

        setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                // On release over a LinkSpan, hrefText holds the span's text only while
                // openHyperlink runs and is cleared afterwards. The event still goes to the
                // default link handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    LinkSpan span = TextViewUtils.findLinkSpan(widget, buffer, event);
                    if (span != null) {
                        Environment.getInstance().hrefText = span.getText();
                        mParent.getMagContainer().openHyperlink(span.getLink());
                        Environment.getInstance().hrefText = null;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && !nodeText.scroll) {
                    return false;
                }
                return super.onTouchEvent(widget, buffer, event);
            }
        });
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    private void updateFocus(boolean focused) {
        if (nodeText.currentFocus != focused) {
            nodeText.currentFocus = focused;
            TextViewUtils.setTextStyle(this, nodeText);
            invalidate();
        }
    }

    @Override
    public void onLinkedPanelChanged(int panelId, int page, int overlay, String hash) {
        if (nodeText.haveFocusState && TextViewUtils.checkLinkedPanel(nodeText.link, panelId, hash)) {
            // Focus follows whether the linked panel now shows the page at the link's position.
            updateFocus(page == nodeText.link.position);
        }
    }

    @Override
    public void onDynamicFocusChanged(int objectID) {
        if (nodeText.haveFocusState && nodeText.dynamicFocus != null && nodeText.dynamicFocus.id == objectID) {
            updateFocus(nodeText.dynamicFocus.inFocus(mParent.getPageContainer()));
        }
    }

    @Override
    public void onDelete() {
        if (visibilityController != null) {
            visibilityController.destroy();
        }
    }
}
