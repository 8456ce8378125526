/*
 * Base class for a painter that draws one node inside a UIContainerView. It holds the node, the
 * parent and a needDraw flag that subclasses check before drawing. Linked-panel and dynamic-focus
 * events both go through updateFocus, which calls onFocusChanged only when node.currentFocus
 * really changes; subclasses may override onFocusChanged, and the default repaints the whole
 * parent.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.cybetec.calc.node.ui.UINodeDrawObject;
import com.cybetec.ui.VisibilityControllerGlobal;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IDynamicFocusView;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.util.text.TextViewUtils;

public abstract class DrawObjectBase<T extends UINodeDrawObject> implements ILinkToPanel, IDynamicFocusView {

    /**
     * Node object
     */
    protected T node;

    /**
     * Parent of this object
     */
    protected UIContainerView mParent;
    
    /**
     * Starts true; changeVisibility switches it, and subclasses skip drawing while it is false.
     */
    public boolean needDraw = true;

    /**
     * Constructor.
     *
     * @param parent the UIContainerView
     * @param node   the UINodeDrawObject
     */
    DrawObjectBase(UIContainerView parent, T node) {
        this.mParent = parent;
        this.node = node;
        // Nodes without a focus state are never focused.
        node.currentFocus = node.haveFocusState && node.inFocus(mParent.getPageContainer());
    }
    
	public void changeVisibility(VisibilityControllerGlobal vcg) {
		// Nodes whose visibleFlag is not positive ignore the visibility controller; a repaint
		// happens only when needDraw flips.
		if (node.visibleFlag > 0) {
			boolean need = vcg.getVisibility(node);
			if ((need) && (!needDraw)) {
				needDraw = true;
				invalidate();
			} else if ((!need) && (needDraw)) {
				needDraw = false;
				invalidate();
			}
		}
	}

    @Override
    public void onLinkedPanelChanged(int layoutId, int contentId, int subContentId, String externalKey) {
        if (node.haveFocusState && TextViewUtils.checkLinkedPanel(node.link, layoutId, externalKey)) {
            // The node is focused when the panel's content id equals the position of its link.
            updateFocus(contentId == node.link.position);
        }
    }

    @Override
    public void onDynamicFocusChanged(int id) {
        if (node.haveFocusState && node.dynamicFocus != null && node.dynamicFocus.id == id){
            updateFocus(node.dynamicFocus.inFocus(mParent.getPageContainer()));
        }
    }

    /**
     * An unchanged focus state triggers nothing, so repeated events do not repaint.
     */
    private void updateFocus(boolean newFocus) {
        if (node.currentFocus != newFocus) {
            node.currentFocus = newFocus;
            onFocusChanged();
        }
    }

    protected void onFocusChanged() {
        invalidate();
    }

    protected void invalidate() {
        // Invalidates the whole parent view, not just this node's rect.
        mParent.invalidate();
    }

	/**
	 * Get the rectangle of this object
	 *
	 * @return the rectangle
	 */
	public Rect getRect() {
		return node.rect;
	}

    /**
     * Draw for canvas
     * @param canvas the Canvas will be drawn
     */
    public abstract void drawOnCanvas(Canvas canvas);

}
