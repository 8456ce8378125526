/*
 * Turns one panel or article of a page into UI nodes and touch nodes inside a container tree.
 * start() works out the panel's rectangle from the offsets it inherited and sets its visibility
 * flags. It then either opens a container node for the panel or keeps adding to the parent
 * container with accumulated offsets. processItem creates a child processor one level deeper,
 * copies the link indicators and visibility flag into it, and calls its start(). The add and child
 * methods rely on the parentNode, offsets and rects that start() sets, so start() has to run
 * first.
 */
package com.cybetec.calc.node;

import android.graphics.Rect;

import com.cybetec.Config;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.CalcPageResultData;
import com.cybetec.calc.PanelLink;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeCommand;
import com.cybetec.calc.node.touch.TouchNodeEmpty;
import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerFlipper;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.calc.node.ui.UINodeContainerZoom;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Panel;
import com.cybetec.model.data.Template;
import com.cybetec.ui.stack.StackItem;

abstract class ProcessBasePanel {

	int deep;
	protected PageUITree parent;
	UINodeContainer parentNode;
	BasePanel basePanel;
	Rect childRect;
	Rect childRectWithPaddings;
	private int left;
	private int top;
	int parentVisibilityFlag;
	PanelLink parentLinkIndicator;
	PanelLink parentLinkNumber;

	UINodeContainer serviceNode;


	ProcessBasePanel(PageUITree parent, BasePanel basePanel, UINodeContainer parentNode, int left, int top, int deep) {
		this.parent = parent;
		this.basePanel = basePanel;
		this.parentNode = parentNode;
		this.left = left;
		this.top = top;
		this.deep = deep;
	}

	protected Template getTemplate() {
		return basePanel.page.model;
	}


	/**
	 * The offsets are added to the panel's bounds, so left 10, top 20 with bounds at (5,5) and
	 * size 100x50 give childRect (15,25,115,75).
	 */
	void start() {
		childRect = new Rect();
		childRect.left = left + basePanel.b.left;
		childRect.top = top + basePanel.b.top;
		childRect.right = childRect.left + basePanel.b.width;
		childRect.bottom = childRect.top + basePanel.b.height;

		// processItem sets parentVisibilityFlag before calling start, and only a nonzero own flag
		// replaces it, so a panel with no conditions of its own keeps its ancestor's flag.
		int visibleFlag = getExternalVisibilityFlag(); 
		if (visibleFlag > 0) {
			this.parentVisibilityFlag = visibleFlag;
		}

		boolean needNewLevelNode = false;

		this.serviceNode = needNewContainer();

		if (serviceNode == null) {

			final BasePanel parent = this.basePanel.parent;
			// A container is forced when the parent is a flipper or zoom container, or a scroll
			// container that keeps children apart. It is also forced when the panel has an align
			// type or is sticky, or when it has align 4 and shares its parent with more than one
			// aligned child.
			needNewLevelNode =  
				((this.parentNode instanceof UINodeContainerFlipper) ||  
				 (this.parentNode instanceof UINodeContainerZoom) ||
				 (this.parentNode instanceof UINodeContainerScroll && ((UINodeContainerScroll)this.parentNode).childrenInSeparateContainer()) ||
				 this.basePanel.m.alignType != 0 || this.basePanel.m.sticky ||
				 (this.basePanel.align == 4 && basePanel.parent != null && basePanel.parent.getAlignAllChildCount() > 1)  
				);

			if (needNewLevelNode) {
				serviceNode = new UINodeContainer(this.childRect, this.parentNode, this.deep, this.basePanel);
				serviceNode.sticky = this.basePanel.m.sticky;
			}
		}
		// The new container goes into the old parent and then becomes the parent, so descendants
		// are placed relative to it starting from (0,0). Without a container, the offsets keep
		// growing so that children stay in the outer container's coordinates.
		if (serviceNode != null) {
			addUINode(serviceNode);
			deep++;
			parentNode = serviceNode;
			top = 0;
			left = 0;
			childRect = new Rect(0, 0, basePanel.b.width, basePanel.b.height);
		} else {
			top += basePanel.b.top;
			left += basePanel.b.left;
		}

		// Padding shrinks each side, so (0,0,100,50) with padding 4 on every side gives
		// (4,4,96,46).
		childRectWithPaddings = new Rect(childRect.left + basePanel.m.padding.left, childRect.top + basePanel.m.padding.top,
				childRect.right - basePanel.m.padding.right, childRect.bottom - basePanel.m.padding.bottom);

	}

	/**
	 * Returns a new container node for this panel, or null if none is needed
	 */
	abstract UINodeContainer needNewContainer();

	void addUINode(UINode uin) {
		parentNode.childs.add(uin);
		initVisibilityNode(uin);
	}

	void addTouchNode(TouchNode tn) {
		// The analytics tag is copied only when event bit 1 is set. The container ORs in every
		// child's event bits so it knows which events its touch children handle.
		if ((tn.event & 1) > 0) tn.analyticsClick = basePanel.m.analyticsClick;
		tn.soundTap = basePanel.m.soundTap;
		parentNode.touchChilds.add(tn);
		parentNode.bindedEvents |= tn.event;
		initVisibilityNode(tn);
		tn.fromPage = basePanel.page;
		// Empty touch nodes, and commands that are NO_COMMAND or FORCE_NO_ACTION, do not flash.
		if (tn instanceof TouchNodeEmpty) {
			tn.flash = false;
		} else if (tn instanceof TouchNodeCommand) {
			Command c = ((TouchNodeCommand)tn).command;
			if (c == Command.NO_COMMAND || c == Command.FORCE_NO_ACTION) {
				tn.flash = false;
			}
		}
	}

	/**
	 * Condition data is copied only for the bits that getExternalVisibilityFlag set: 0x10 for
	 * on-page visibility, 0x20 for the inspection field and 0x40 for the external panel link.
	 */
	private void initVisibilityNode(ExternalVisibility ev) {
		ev.addVisibleFlag(parentVisibilityFlag);
		ev.regularVisibility = basePanel.m.regularVisibility;
		if ((ev.visibleFlag & 0x10) > 0) {
			ev.visibleIfOnPage = basePanel.m.visibleIfOnPage;
		}
		if ((ev.visibleFlag & 0x20) > 0) {
			ev.inspectionField = basePanel.m.inspectionField;
		}
		if ((ev.visibleFlag & 0x40) > 0) {
			ev.panelFlag = basePanel.m.visible;
			ev.panelLink = basePanel.m.parentLink;
		}
	}

	void processItem(BasePanel bp, UINodeContainer parent, int left, int top) {
		// A child with zero width or height is skipped together with its whole subtree.
		if (bp.b.width > 0 && bp.b.height > 0) {
			ProcessBasePanel proc;
			if (bp instanceof Panel) {
				// Any BasePanel that is not a Panel is cast to Article.
				proc = new ProcessPanel(this.parent, (Panel)bp, parent, left, top, deep + 1);
			} else {
				proc = new ProcessArticle(this.parent, (Article)bp, parent, left, top, deep + 1);
			}
			proc.parentLinkIndicator = parentLinkIndicator;
			proc.parentLinkNumber = parentLinkNumber;
			proc.parentVisibilityFlag = parentVisibilityFlag;
			proc.start();
		}
	}

	/**
	 * After start(), this uses the new container or the accumulated offsets.
	 */
	void processItem(BasePanel bp) {
		processItem(bp, parentNode, left, top);
	}


	void configureImageNode(UINodeImage imageNode, int scaling) {
		imageNode.scaleType = UINodeImage.NONE;

		// mode 14 picks 9 if the image fits the view, otherwise 0
		if (scaling == 14) {
			int viewWidth = imageNode.rect.width();
			int viewHeight = imageNode.rect.height();
			int imageWidth = imageNode.picture.picture.width;
			int imageHeight = imageNode.picture.picture.height;
			// A 80x40 image in a 100x50 view becomes 9, which has no case below, so it keeps NONE
			// scaling.
			if (imageWidth <= viewWidth && imageHeight <= viewHeight) {
				scaling = 9;
			} else {
				scaling = 0;
			}
		}

		// Values 5 to 13 set only gravity and keep NONE scaling, and values not listed keep NONE
		// with no gravity change.
		switch (scaling) {
		case 0:
			imageNode.scaleType = UINodeImage.FIT;
			break;
		case 1:
			imageNode.scaleType = UINodeImage.STRETCH;
			break;
		case 2:
		case 15:
			imageNode.scaleType = UINodeImage.CROP;
			break;
		case 3:
			imageNode.scaleType = UINodeImage.FIT;
			imageNode.horGravity = UINodeImage.LEFT;
			imageNode.vertGravity = UINodeImage.TOP;
			break;
		case 4:
			imageNode.scaleType = UINodeImage.FIT;
			imageNode.horGravity = UINodeImage.RIGHT;
			imageNode.vertGravity = UINodeImage.BOTTOM;
			break;
		case 5:
			imageNode.horGravity = UINodeImage.LEFT;
			imageNode.vertGravity = UINodeImage.TOP;
			break;
		case 6:
			imageNode.horGravity = UINodeImage.LEFT;
			break;
		case 7:
			imageNode.horGravity = UINodeImage.LEFT;
			imageNode.vertGravity = UINodeImage.BOTTOM;
			break;
		case 8:
			imageNode.vertGravity = UINodeImage.TOP;
			break;
		case 10:
			imageNode.vertGravity = UINodeImage.BOTTOM;
			break;
		case 11:
			imageNode.horGravity = UINodeImage.RIGHT;
			imageNode.vertGravity = UINodeImage.TOP;
			break;
		case 12:
			imageNode.horGravity = UINodeImage.RIGHT;
			break;
		case 13:
			imageNode.horGravity = UINodeImage.RIGHT;
			imageNode.vertGravity = UINodeImage.BOTTOM;
			break;
		}
		// 15 crops like 2 but also marks the image responsive.
		imageNode.responsive = (scaling == 15);
	}


	// ======================  helpers === ========================

	Rect calcScrollRect(Rect rect, int scrollWidth, int scrollHeight) {
		// The rect is moved to the origin and grown by the scroll extents, so (10,20,110,70) with
		// 30 and 40 gives (0,0,130,90).
		Rect r = new Rect();
		r.set(rect);
		r.offset(-r.left, -r.top);
		r.right += scrollWidth;
		r.bottom += scrollHeight;
		return r;
	}

	private int getExternalVisibilityFlag() {

		int result = 0;

		// Bits of the visible field are remapped: 8 becomes 2, 0x10 becomes 4 and 0x100 becomes 1.
		// Bit 8 is kept for upload-form articles.
		if ((basePanel.m.visible & 8) > 0) result |= 2;
		if ((basePanel.m.visible & 0x10) > 0) result |= 4;
		if ((basePanel.m.visible & 0x100) > 0) result |= 1;

		if (basePanel instanceof Article && ((Article)basePanel).m.command == Command.UPLOAD_FORM) {
			result |= 8;
		}

		if (basePanel.m.visibleIfOnPage > 0) {
			result |= 0x10;
		}

		if (basePanel.m.inspectionField != null) {
			result |= 0x20;
		}

		if (basePanel.b.isLinkedToExternalPanel) {
			result |= 0x40;
		}

		return result;
	}
	
	
	//*******************************************************
	//                 ACCESSORS
	//*******************************************************
	
	protected CalcPage getCalcPage() {
		return parent.mCalcPage;
	}

	protected CalcPageResultData getResult() {
		return parent.mCalcPage.resultData;
	}

	protected TouchNodeScrollPage getTouchNodeScrollPage() {
		return parent.tnScrollPage;
	}
	
	protected StackItem getStackItem() {
		return parent.stackItem;
	}
	
	protected void addUIDebugBorders() {
		// When enabled, a 2-pixel opaque red ARGB border is drawn over the panel's current rect.
		if (Config.DEBUG_BORDERS) {
			UINodeColor niDebug = new UINodeColor(childRect, parentNode, deep, basePanel);
			niDebug.color = 0xffff0000;
			niDebug.width = 2;
			addUINode(niDebug);
		}
	}
	
}
