/*
 * Builds the tree of drawable and touch nodes for one page and converts command links into touch
 * handlers. startProcess creates an outer container at the page's absolute position. It attaches
 * page-level swipe, close or drag nodes according to the page type and floating mode. It then
 * fills an inner container at local origin through ProcessPanel and post-processes that inner
 * tree: overlapping draw objects are wrapped, negative offsets are absorbed by ancestors, and tab
 * orders are collected. The static createCommandTouchNode maps a command and its CommandNodeBody
 * to a concrete TouchNode, returning null when required data is absent.
 */
package com.cybetec.calc.node;

import android.graphics.Rect;
import android.net.Uri;
import android.util.SparseIntArray;

import com.cybetec.calc.CalcPage;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeAddToCart;
import com.cybetec.calc.node.touch.TouchNodeBuyRemote;
import com.cybetec.calc.node.touch.TouchNodeCheckout;
import com.cybetec.calc.node.touch.TouchNodeCommand;
import com.cybetec.calc.node.touch.TouchNodeDragPage;
import com.cybetec.calc.node.touch.TouchNodeEdition;
import com.cybetec.calc.node.touch.TouchNodeEpub;
import com.cybetec.calc.node.touch.TouchNodeHyperlink;
import com.cybetec.calc.node.touch.TouchNodeImage;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.calc.node.touch.TouchNodeOpenClose;
import com.cybetec.calc.node.touch.TouchNodeOpenPage;
import com.cybetec.calc.node.touch.TouchNodePageGroup;
import com.cybetec.calc.node.touch.TouchNodePlayVideo;
import com.cybetec.calc.node.touch.TouchNodePlugin;
import com.cybetec.calc.node.touch.TouchNodeReplaceArticle;
import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelDirection;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelNumber;
import com.cybetec.calc.node.touch.TouchNodeSearch;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.calc.node.touch.TouchNodeShare;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeDrawObject;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.calc.node.ui.UINodeView;
import com.cybetec.field.type.FieldBase;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.Panel;
import com.cybetec.model.data.Template;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.LogSystem;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One tree per page and stack entry; the fields below stay unset until startProcess runs. The
 * trees in mCalcPage.pops are read for their page, stackItem and container, so those trees must
 * already have been built before another page's startProcess reaches them.
 */
public class PageUITree {
    /**
     * Outer root placed at the page's absolute rect; it holds the page-level touch nodes and, as
     * its only UI child, the inner content container.
     */
    public UINodeContainer container;

    SparseIntArray mLinkToPanelCount = new SparseIntArray();

    public Page page;
    int mPageNumberCounter;

    public StackItem stackItem;
    /**
     * Page-swipe node created by startProcess only for type 0 and 1 pages that have a sibling page
     * or a collection to load; otherwise it stays null.
     */
    TouchNodeScrollPage tnScrollPage;

    CalcPage mCalcPage;

    /**
     * Only stores references; nothing is built until startProcess is called.
     */
    public PageUITree(CalcPage p, Page page, StackItem stackItem) {
        mCalcPage = p;
        this.page = page;
        this.stackItem = stackItem;
    }

    public void startProcess() {
        // Two rects for the same page: absolute for the outer container and local for everything
        // inside it. For example, left 100, top 50, width 300 and height 200 give (100,50,400,250)
        // and (0,0,300,200).
        Rect pageDimRect = new Rect(page.b.left, page.b.top, page.b.left + page.b.width, page.b.top + page.b.height);
        Rect pageUIDimRect = new Rect(0, 0, page.b.width, page.b.height);

        // Root container with no parent and depth 0; child nodes use the local rect because they
        // are positioned relative to it.
        container = new UINodeContainer(pageDimRect, null, 0, null);

        // Exactly one branch runs: type 0/1 pages get swipe handling, type 2 a close node, and
        // other pages a drag or fling node depending on their floating mode.
        if (page.m.type == 0 || page.m.type == 1) {
            /* setup scroll pages for gesture and pager */
            if (mCalcPage.resultData.siblingPages.getLeftPage() != null ||
                    mCalcPage.resultData.siblingPages.getRightPage() != null ||
                    mCalcPage.resultData.siblingPages.needLoadCollection()) {
                // Paging animations 0 and 7 switch the shared siblingPages into drag scrolling, a
                // state other code reads from siblingPages.
                int pagingAnimation = page.getPagingAnimation();
                mCalcPage.resultData.siblingPages.scrollByDrag = (pagingAnimation == 0 || pagingAnimation == 7);

                // Event mask 64 when dragging, otherwise 8. A pending collection load ORs in 8, so
                // a drag page with a collection ends up with 72.
                int flags = mCalcPage.resultData.siblingPages.scrollByDrag ? 64 : 8;

                /* set flag for reload page */
                if (mCalcPage.resultData.siblingPages.needLoadCollection()) {
                    flags |= 8;
                }

                // The container's bindedEvents accumulates the event bits of every touch child, so
                // each node added to touchChilds also ORs its event into the container.
                tnScrollPage = new TouchNodeScrollPage(pageUIDimRect, flags, 0);
                container.bindedEvents |= tnScrollPage.event;
                container.touchChilds.add(tnScrollPage);
            }

            // Type of the last visible floating-3 popup handled so far; -1 means none yet, so the
            // first such popup is always processed.
            int lastPopupType = -1;

            // Drag nodes are refreshed once per run of same-typed floating-3 popups. With popups
            // of types [5 visible, 5, 6], the first 5 is processed, the second is skipped because
            // lastPopupType is 5, and the 6 is processed.
            for (PageUITree pop : mCalcPage.pops) {
                /* setup drag data from popup pages. */
                if (pop.page.m.floating == 3) {
                    if (lastPopupType != pop.page.m.type) {
                        container.updateDragTouchNodes(pop.page);

                        // Type 3 popups also receive the drag nodes of type 5 and 6 popups, so
                        // their containers must already exist.
                        for (PageUITree visibleCheckPop : mCalcPage.pops) {
                            if (visibleCheckPop.page.m.type == 3) {
                                if (pop.page.m.type == 5 || pop.page.m.type == 6) {
                                    visibleCheckPop.container.updateDragTouchNodes(pop.page);
                                }
                            }
                        }
                    }

                    // Only a visible popup updates lastPopupType, so a hidden popup never
                    // suppresses the next popup of the same type.
                    if (pop.stackItem.visible) {
                        lastPopupType = pop.page.m.type;
                    }
                }
            }
        } else if (page.m.type == 2) {
            // A type 2 page gets a full-page close node only when closeAnimation is 0. It uses
            // mask 128 when scrollFrom is 0 or 3 and 64 otherwise, passing the page id and type so
            // the node knows which page to close.
            if (page.m.closeAnimation == 0) {
                TouchNodeOpenClose tnClosePage = TouchNodeOpenClose.createClosePage(pageUIDimRect, (page.m.scrollFrom == 0 || page.m.scrollFrom == 3 ? 128 : 64), 0, page.m.id, page.m.type);
                container.bindedEvents |= tnClosePage.event;
                container.touchChilds.add(tnClosePage);
            }
        } else if (page.m.floating == 3) {
            /* Setup drag popups */
            int flags = (page.isHor() ? 128 : 64);
            // Floating-3 pages get a drag node whose mask depends on orientation: 128 for
            // horizontal pages, 64 otherwise.
            TouchNodeDragPage dragPageNode = new TouchNodeDragPage(pageUIDimRect, flags, 0, page.m.id, page.m.type);
            dragPageNode.tnScrollPage = tnScrollPage;
            container.bindedEvents |= dragPageNode.event;
            container.touchChilds.add(dragPageNode);
        } else if (page.m.floating == 2 && page.m.closeAnimation != 5) {
            /* setup fling data */
            TouchNodeOpenClose tnClosePopup = TouchNodeOpenClose.createClosePage(pageUIDimRect, (page.isHor() ? 16 : 8), 0, page.m.id, page.m.type);
            // The fling close node uses mask 16 for horizontal pages and 8 otherwise. Its fling
            // value comes from the page type: 3→2, 4→3, 5→0, 6→1. Any other type keeps the node's
            // default fling. Pages with closeAnimation 5 get no fling node at all.
            if (page.m.type == 3) {
                tnClosePopup.fling = 2;
            } else if (page.m.type == 4) {
                tnClosePopup.fling = 3;
            } else if (page.m.type == 5) {
                tnClosePopup.fling = 0;
            } else if (page.m.type == 6) {
                tnClosePopup.fling = 1;
            }
            container.bindedEvents |= tnClosePopup.event;
            container.touchChilds.add(tnClosePopup);
        }

        // All page content goes into this inner container, so the overlap, margin and tab-order
        // passes below never touch the page-level touch nodes held by the outer container.
        UINodeContainer uiContainer = new UINodeContainer(pageUIDimRect, container, 0, null);
        container.childs.add(uiContainer);

        // The background color node is added only when the page color is not transparent. Both
        // background nodes use depth 1.
        if (!Utils.isColorTransparent(page.m.background)) {
            UINodeColor bg = new UINodeColor(pageUIDimRect, uiContainer, 1, null);
            bg.color = page.m.background;
            uiContainer.childs.add(bg);
        }

        // A background picture is tiled with REPEAT across the page and is added after the color
        // node.
        if (page.b.screenPicture != null) {
            UINodeImage backImage = new UINodeImage(pageUIDimRect, uiContainer, 1, null);
            backImage.picture = page.b.screenPicture;
            backImage.scaleType = UINodeImage.REPEAT;
            uiContainer.childs.add(backImage);
        }

        // ProcessPanel fills uiContainer from the page's root panel; the tree must be complete
        // before the passes that follow.
        ProcessPanel pagePanel = new ProcessPanel(this, page.panel, uiContainer, 0, 0, 1);
        pagePanel.start();

        // Overlap handling runs first because it inserts wrapper containers, and the
        // negative-margin pass then recurses into those wrappers too.
        resolveOverlaps(uiContainer);// handles overlaps on all childs of the page.
        this.resolveNegativeMargins(uiContainer); // handles negative margins

        // A fresh list is built on each run: distinct positive tab orders, sorted ascending.
        uiContainer.tabOrder = new ArrayList<Integer>();
        fillTabOrderList(uiContainer, uiContainer.tabOrder);
        Collections.sort(uiContainer.tabOrder);

        // Logging only; the tree is not changed.
        dump(container);
    }

    /**
     * Recursively logs each UI child with its size, left/top and depth. touchChilds are not
     * logged.
     */
    private void dump(UINodeContainer cont) {
        for (UINode uiNode : cont.childs) {
            LogSystem.d(LogSystem.Tag.PAGE_BUILDER, ""
                    + cont.getClass().getSimpleName() + "->" + uiNode.getClass().getSimpleName()
                    + "(" + uiNode.rect.width() + "x" + uiNode.rect.height()
                    + "," + uiNode.rect.left + "," + uiNode.rect.top + "), deep = " + uiNode.deep
            );
            if (uiNode instanceof UINodeContainer) {
                dump((UINodeContainer) uiNode);
            }
        }
    }

    /**
     * Depth-first walk collecting each distinct positive tabOrder of an edited cart field. For
     * example, values 3, 0, 3 and 1 collect [3, 1], which the caller sorts to [1, 3]. A cart field
     * node is never descended into, because the container check is in the else branch.
     */
    private void fillTabOrderList(UINodeContainer cont, List<Integer> tabOrderList) {
        for (UINode uiNode : cont.childs) {
            if (uiNode instanceof UINodeCartFieldEdited) {
                UINodeCartFieldEdited editUiNode = (UINodeCartFieldEdited) uiNode;
                if (editUiNode.tabOrder > 0 && !tabOrderList.contains(editUiNode.tabOrder)) {
                    tabOrderList.add(editUiNode.tabOrder);
                }
            } else if (uiNode instanceof UINodeContainer) {
                fillTabOrderList((UINodeContainer) uiNode, tabOrderList);
            }
        }
    }

    /* Work over all nodes to handle overlaps */
    private void resolveOverlaps(UINodeContainer uiContainer) {
        // A draw object that intersects a view before it in child order and also a view after it
        // is wrapped; one that intersects only a preceding view is flagged with overlap. For
        // example, with children [viewA(0,0,100,100), D(50,50,150,150), viewB(120,120,200,200)], D
        // meets A, reaches itself and then meets B, so D is wrapped. The scan repeats until a pass
        // wraps nothing.
        List<UINode> wrongOverlapNodes = new ArrayList<UINode>();
        do {
            wrongOverlapNodes.clear();
            for (UINode node : uiContainer.childs) {
                if (node instanceof UINodeDrawObject) {
                    boolean firstFound = false;
                    boolean secondFound = false;
                    boolean overlapsAfter = false;
                    // The scan stops at the node itself when no earlier view intersected it. After
                    // the node, secondFound is set and the first later intersecting view marks it
                    // for wrapping.
                    for (UINode checkNode : uiContainer.childs) {
                        if (checkNode == node) {
                            if (firstFound) {
                                secondFound = true;
                            } else {
                                break;
                            }
                        }
                        if (checkNode instanceof UINodeView) {
                            if (!secondFound && !firstFound && Rect.intersects(node.rect, checkNode.rect)) {
                                firstFound = true;
                            } else if (secondFound && Rect.intersects(node.rect, checkNode.rect)) {
                                wrongOverlapNodes.add(node);
                                overlapsAfter = true;
                                break;
                            }
                        }
                    }

                    /* mark object as overlapping a preceding view */
                    if (firstFound && secondFound && !overlapsAfter) {
                        ((UINodeDrawObject) node).overlap = true;
                    }
                }
            }

            /* Wrap each object in a transparent container at its position and move it to the container's origin */
            for (UINode overlap : wrongOverlapNodes) {
                // The wrapper takes the node's old position and depth. overlap.rect is then
                // replaced with a new Rect instead of being changed in place, so the rect handed
                // to the wrapper is not altered.
                UINodeContainer transparentContainer = new UINodeContainer(overlap.rect, uiContainer, overlap.deep, null);

                // The wrapper goes in at the node's old index, so the sibling order the overlap
                // scan depends on stays the same.
                int overlapIndex = uiContainer.childs.indexOf(overlap);
                uiContainer.childs.remove(overlap);
                uiContainer.childs.add(overlapIndex, transparentContainer);
                transparentContainer.childs.add(overlap);

                // The node now sits at its wrapper's origin with its size unchanged, and its depth
                // is reset relative to the wrapper.
                overlap.rect = new Rect(0, 0, overlap.rect.width(), overlap.rect.height());
                overlap.deep = 0; // reset deep
                overlap.parentNode = transparentContainer;
            }

            /* If we found bad overlap article, we should analyze again all articles */
        } while (wrongOverlapNodes.size() > 0);

        // Runs only after this level has stabilised, and applies the same check inside every child
        // container, including the new wrappers.
        for (UINode uiNode : uiContainer.childs) {
            if (uiNode instanceof UINodeContainer) {
                resolveOverlaps((UINodeContainer) uiNode);
            }
        }
    }

    /* Work over all nodes to handle negative margins */
    private void resolveNegativeMargins(UINodeContainer uiContainer) {
        // A negative top or left on a child is absorbed by growing ancestors, starting with
        // uiContainer. Each ancestor with a positive offset gives up to that offset, and all of
        // its UI and touch children shift by the same amount so they keep their on-screen place.
        // The climb stops at an ancestor whose offset is negative or at the root. For example, a
        // child at top -15 in a container at top 40 gives top 25, and every child moves down 15,
        // so the child ends at top 0.
        for (UINode uiNode : uiContainer.childs) {
            /* handle top margin */
            if (uiNode.rect.top < 0) {
                int topMargin = -uiNode.rect.top;//we need up this margin
                UINodeContainer upCont = uiContainer;

                /* Go up to find space for that margin */
                while (topMargin > 0 && upCont != null && upCont.rect.top >= 0) {
                    // An ancestor at exactly 0 has no room to give, so the climb moves on to its
                    // parent. At page level the inner container starts at 0, so the room comes
                    // from the outer container's absolute page offset.
                    if (upCont.rect.top > 0) {
                        int upMargin = Math.min(topMargin, upCont.rect.top);

                        // Only top is lowered while bottom stays, so the container grows taller
                        // instead of moving.
                        upCont.rect.top -= upMargin;
                        for (UINode upNode : upCont.childs) {
                            upNode.rect.top += upMargin;
                            upNode.rect.bottom += upMargin;
                        }
                        for (TouchNode upNode : upCont.touchChilds) {
                            upNode.rect.top += upMargin;
                            upNode.rect.bottom += upMargin;
                        }

                        topMargin -= upMargin;
                    }

                    upCont = upCont.parentNode;
                }
            }

            /* handle left margin */
            if (uiNode.rect.left < 0) {
                // Same climb as for the top margin, applied horizontally: left moves outward, and
                // children and touch nodes shift right by the amount taken.
                int leftMargin = -uiNode.rect.left;//we need up this margin
                UINodeContainer upCont = uiContainer;

                /* Go up to find space for that margin */
                while (leftMargin > 0 && upCont != null && upCont.rect.left >= 0) {
                    if (upCont.rect.left > 0) {
                        int upMargin = Math.min(leftMargin, upCont.rect.left);

                        upCont.rect.left -= upMargin;
                        for (UINode upNode : upCont.childs) {
                            upNode.rect.left += upMargin;
                            upNode.rect.right += upMargin;
                        }
                        for (TouchNode upNode : upCont.touchChilds) {
                            upNode.rect.left += upMargin;
                            upNode.rect.right += upMargin;
                        }

                        leftMargin -= upMargin;
                    }
                    upCont = upCont.parentNode;
                }
            }

            // Recursion comes after this child's own adjustment, so nested containers see their
            // ancestors already resized. Siblings later in the list have already been shifted by
            // any adjustment made so far.
            if (uiNode instanceof UINodeContainer) {
                resolveNegativeMargins((UINodeContainer) uiNode);
            }
        }
    }

    /**
     * Picks a touch node class and its fields from body.command. Many cases return null when the
     * article, id or linked data they need is missing, so callers must handle null. Any node built
     * with an article is finally initialised from it.
     */
    static TouchNode createCommandTouchNode(CommandNodeBody body) {
        TouchNode touch = null;

        switch (body.command) {
            case CLOSE_PAGE:
                if (body.article != null) {
                    int linkToPage;
                    // The target page is chosen in this order: an explicit link, then the dialog's
                    // own page, then -1.
                    if (body.link != -1) {
                        linkToPage = body.link;
                    } else if (body.article.page.isDialog()) {
                        //close itself
                        linkToPage = body.article.page.m.id;
                    } else {
                        //close all pages
                        linkToPage = -1;
                    }
                    touch = TouchNodeOpenClose.createClosePage(body.rect, body.event, body.deep, linkToPage, body.article.page.m.type);
                    ((TouchNodeOpenClose) touch).animationSpeed = body.article.m.animationSpeed;
                } else {
                    // Without an article, the node is built directly from the link, with mode
                    // values 0 and 1.
                    touch = new TouchNodeOpenClose(body.rect, body.event, body.deep, 0, 1, body.link);//close last page
                }
                break;
            case OPEN_CLOSE_PAGE:
                // newId is always set from the id. The animation speed, the base-value update and
                // the first collection are added only when an article is present.
                touch = new TouchNodeOpenClose(body.rect, body.event, body.deep, 0, 2, body.link);//open or close page
                ((TouchNodeOpenClose) touch).newId = body.id;
                if (body.article != null) {
                    ((TouchNodeOpenClose) touch).animationSpeed = body.article.m.animationSpeed;
                    ((TouchNodeOpenClose) touch).updateBaseValues = true;

                    ((TouchNodeOpenClose) touch).newCollection = body.article.getFirstCollection();
                }
                break;
            case BACK_PAGE:
                touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command);
                break;
            case SHOW_PANEL:
                // The panel show, hide and toggle commands build the same node with the id as its
                // article and differ only in the mode argument (0, 1 or 2). The article's base
                // collection is attached when an article is present.
                touch = new TouchNodeOpenClose(body.rect, body.event, body.deep, 1, 0, body.link);//open panel
                ((TouchNodeOpenClose) touch).article = body.id;
                if (body.article != null) {
                    ((TouchNodeOpenClose) touch).collection = body.article.b.baseCollection;
                }
                break;
            case HIDE_PANEL:
                touch = new TouchNodeOpenClose(body.rect, body.event, body.deep, 1, 1, body.link);//close panel
                ((TouchNodeOpenClose) touch).article = body.id;
                if (body.article != null) {
                    ((TouchNodeOpenClose) touch).collection = body.article.b.baseCollection;
                }
                break;
            case SHOW_HIDE_PANEL:
                touch = new TouchNodeOpenClose(body.rect, body.event, body.deep, 1, 2, body.link);
                ((TouchNodeOpenClose) touch).article = body.id;
                if (body.article != null) {
                    ((TouchNodeOpenClose) touch).collection = body.article.b.baseCollection;
                }
                break;
            case SHOW_THEN_HIDE_PANEL:
                // Same as SHOW_PANEL, but with automatic hiding turned on.
                touch = new TouchNodeOpenClose(body.rect, body.event, body.deep, 1, 0, body.link);//open panel
                ((TouchNodeOpenClose) touch).hideAutomatically = true;
                ((TouchNodeOpenClose) touch).article = body.id;
                if (body.article != null) {
                    ((TouchNodeOpenClose) touch).collection = body.article.b.baseCollection;
                }
                break;
            case OPEN_PAGE:
                // With an article, the node opens the linked page and carries the id, the first
                // collection and the animation speed. Without an article, an explicit link opens
                // that page, and a given id also sets new base values with no collection.
                if (body.article != null) {
                    touch = TouchNodeOpenClose.createOpenPage(body.rect, body.event, body.deep, body.link, body.article.m.forgetCollection);
                    ((TouchNodeOpenClose) touch).updateBaseValues = true;

                    ((TouchNodeOpenClose) touch).newId = body.id;
                    ((TouchNodeOpenClose) touch).newCollection = body.article.getFirstCollection();
                    ((TouchNodeOpenClose) touch).animationSpeed = body.article.m.animationSpeed;
                } else {
                    if (body.link != -1) {
                        touch = TouchNodeOpenClose.createOpenPage(body.rect, body.event, body.deep, body.link, false);
                        if (body.id != null) {
                            ((TouchNodeOpenClose) touch).updateBaseValues = true;
                            ((TouchNodeOpenClose) touch).newId = body.id;
                            ((TouchNodeOpenClose) touch).newCollection = null;
                        }
                    } else {
                        // With no article and no link, the page is addressed by page number
                        // instead.
                        touch = new TouchNodeOpenPage(body.rect, body.event, body.deep, body.pageNumber);
                    }
                }
                break;
            case SHARE:
            case TWITTER:
            case FACEBOOK:
            case SHARE_APP:
            case SEND_EMAIL:
            case SHARE_APP_TWITTER:
            case WHATSAPP:
            case SHARE_APP_WHATSAPP:
            case SHARE_APP_EMAIL:
            case SHARE_LAST_URL:
            case SHARE_APP_FACEBOOK:
            case SEND_SUPPORT_EMAIL:
                // Every share variant uses one node class and passes the command through, so the
                // node itself tells the variants apart.
                touch = new TouchNodeShare(body.rect, body.event, body.deep, body.id, body.command);
                break;
            case REGISTER_USER:
                // REGISTER_USER, UPLOAD_FORM and LOGIN build the same generic command node with
                // the article attached.
                touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article);
                break;
            case UPLOAD_FORM:
                touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article);
                break;
            case LOGIN:
                touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article);
                break;
            case PANEL_REPLACE_ARTICLE:
                if (body.article != null) {
                    // Requires an article for its linked panel article; returns null without one.
                    touch = new TouchNodeReplaceArticle(body.rect, body.event, body.deep, body.link, body.article.b.linkedPanelArticle, body.id);
                }
                break;
            case FILTER_COMBO_BOX:
                touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.id);
                break;
            case ADD_TO_FAVOURITES:
                // The favourites commands need an id and return null without one.
                if (body.id != null) {
                    touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.id);
                }
                break;
            case REMOVE_FROM_CART:
                // The cart quantity commands key on the article's SKU and return null when the
                // article or SKU is missing.
                if (body.article != null && body.article.b.sku != null) {
                    touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article.b.sku);
                }
                break;
            case REMOVE_TO_FAVOURITES:
                if (body.id != null) {
                    touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.id);
                }
                break;
            case TOGGLE_FAVOURITES:
                if (body.id != null) {
                    touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.id);
                }
                break;
            case DONT_SHOW_PAGE:
                if (body.article != null) {
                    // Passes the id of the page that holds the article, boxed as an Integer.
                    touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, Integer.valueOf(body.article.page.m.id));
                }
                break;
            case CLEAR_FIELD:
                if (body.article != null) {
                    // Created only when the article has a user field to clear.
                    FieldBase clearField = body.article.getUserField();
                    if (clearField != null) {
                        touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, clearField);
                    }
                }
                break;
            case ADD_TO_CART:
                if (body.id != null) {
                    // The id must resolve to Data in the model; an unknown id yields null.
                    Data cartData = body.model.getData(body.id);
                    if (cartData != null) {
                        touch = new TouchNodeAddToCart(body.rect, body.event, body.deep, cartData, body.link);
                    }
                }
                break;
            case SWITCH_PAGE_GROUP:
                // a cmd link gives the group as its port (the link) and no page number
                touch = new TouchNodePageGroup(body.rect, body.event, body.deep, body.pageNumber < 0 ? body.link : body.pageNumber);
                break;
            case DECREASE_FONT:
                // The font size commands pass the link value, boxed, as their argument.
                touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, Integer.valueOf(body.link));
                break;
            case INCREASE_FONT:
                touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, Integer.valueOf(body.link));
                break;
            case COMBO_DROP_DOWN:
                if (body.article != null) {
                    // The search starts at the article's parent, so the article itself is never
                    // the match. The combo page id comes from the first qualifying ancestor; if
                    // none is found, no node is made.
                    BasePanel parent = body.article.parent;
                    Article article = null;
                    /* find the nearest parent article with data type 2 */
                    while (article == null && parent != null) {
                        if (parent instanceof Article && ((Article) parent).dataType == 2) {
                            article = (Article) parent;
                        } else {
                            parent = parent.parent;
                        }
                    }
                    if (article != null) {
                        int pageId = Template.getComboBoxPageId(article);
                        touch = TouchNodeOpenClose.createOpenPage(body.rect, body.event, body.deep, pageId, body.article.m.forgetCollection);
                    }
                }
                break;
            case BUY_STORE_ITEM:
                if (body.id != null) {
                    // A purchase needs model data for the id and a non-null tag value from it. The
                    // plugin is attached only when an article is present.
                    Data data = body.model.getData(body.id);
                    if (data != null) {
                        String purchaseTag = data.getTagValueEvenIfSecured(18);
                        if (purchaseTag != null) {
                            touch = new TouchNodeBuyRemote(body.rect, body.event, body.deep, purchaseTag);
                            ((TouchNodeBuyRemote) touch).link = body.link;
                            if (body.article != null) {
                                ((TouchNodeBuyRemote) touch).plugin = body.article.findPlugin();
                            }
                        }
                    }
                }
                break;
            case CLIENT_SEARCH_ASTERISK:
            case CLIENT_SEARCH_SUBSTRING:
                // The first flag is false for client search and true for server search; the second
                // is true only for the SUBSTRING variant of each. Only the server variant also
                // carries the article's plugin parameter.
                touch = new TouchNodeSearch(body.rect, body.event, body.deep, false, body.command == Command.CLIENT_SEARCH_SUBSTRING, body.link);
                if (body.article != null) {
                    ((TouchNodeSearch) touch).collections = body.article.collections;
                    ((TouchNodeSearch) touch).skipCollections = body.article.m.skipCollections;
                    ((TouchNodeSearch) touch).sourcePageId = body.article.page.m.id;
                }
                break;
            case SERVER_SEARCH_ASTERISK:
            case SERVER_SEARCH_SUBSTRING:
                touch = new TouchNodeSearch(body.rect, body.event, body.deep, true, body.command == Command.SERVER_SEARCH_SUBSTRING, body.link);
                if (body.article != null) {
                    ((TouchNodeSearch) touch).collections = body.article.collections;
                    ((TouchNodeSearch) touch).skipCollections = body.article.m.skipCollections;
                    ((TouchNodeSearch) touch).sourcePageId = body.article.page.m.id;
                    ((TouchNodeSearch) touch).pluginParameter = body.article.m.plugInParameter;
                }
                break;
            case INTERNET_LINK_INTERNAL:
            case INTERNET_LINK_EXTERNAL:
                CharSequence url = null;

                // The article's text is preferred, then its tag text; without an article the id is
                // used as the URL. A null result creates no node. externalBrowser is 1 for every
                // command except INTERNET_LINK_INTERNAL.
                if (body.article != null) {
                    if (body.article.b.text != null) {
                        url = body.article.b.text;
                    } else {
                        url = body.article.b.tagText;
                    }
                } else {
                    url = body.id;
                }

                if (url != null) {
                    touch = new TouchNodeHyperlink(body.rect, body.event, body.deep, url.toString());
                    ((TouchNodeHyperlink) touch).externalBrowser = (body.command != Command.INTERNET_LINK_INTERNAL) ? 1 : 0;
                    ((TouchNodeHyperlink) touch).linkedPage = body.link;
                }
                break;
            case INCREMENT_QUANTITY:
            case DECREMENT_QUANTITY:
                if (body.article != null && body.article.b.sku != null) {
                    touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article.b.sku);
                }
                break;
            case WEB_SEARCH:
                // Like a hyperlink, but flagged as a web search, and it takes the browser choice
                // from the article instead of from the command.
                if (body.article != null) {
                    CharSequence url2 = null;
                    if (body.article.b.text != null) {
                        url2 = body.article.b.text;
                    } else {
                        url2 = body.article.b.tagText;
                    }
                    if (url2 != null) {
                        touch = new TouchNodeHyperlink(body.rect, body.event, body.deep, url2.toString());
                        ((TouchNodeHyperlink) touch).isWebSearch = true;
                        ((TouchNodeHyperlink) touch).externalBrowser = body.article.m.externalBrowser;
                        ((TouchNodeHyperlink) touch).linkedPage = body.link;
                    }
                }
                break;
            case PLUGIN:
                // The article null check sits inside the parentheses, so findPlugin is reached
                // only with an article. Articles whose text contains "$" get no plugin node.
                if ((body.article != null && (body.article.b.text == null || !body.article.b.text.toString().contains("$")))) {
                    GMPlugIn plugin = body.article.findPlugin();
                    if (plugin != null) {
                        touch = new TouchNodePlugin(body.rect, body.event, body.deep, plugin, body.id, body.article.m.plugInParameter, body.article.link);
                    }
                }
                break;
            case PAY_VIA_SERVER:
                // The two payment commands differ only in the checkout mode: 1 for server, 0 for
                // PayPal.
                touch = new TouchNodeCheckout(body.rect, body.event, body.deep, 1, body.link);
                break;
            case PAY_VIA_PAYPAL:
                touch = new TouchNodeCheckout(body.rect, body.event, body.deep, 0, body.link);
                break;
            case DOWNLOAD_EDITION:
                if (body.article != null) {
                    // The template URL takes precedence over the EPUB URL. Download uses mode 2,
                    // archive mode 1 and open mode 0. OPEN_EDITION accepts only a template URL.
                    if (body.article.b.templateUrl != null) {
                        touch = new TouchNodeEdition(body.rect, body.event, body.deep, 2,
                                body.article.b.templateUrl);
                    } else if (body.article.b.epubUrl != null) {
                        touch = new TouchNodeEpub(body.rect, body.event, body.deep, 2,
                                body.article.b.epubUrl);
                    }
                }
                break;
            case ARCHIVE_EDITION:
                if (body.article != null) {
                    if (body.article.b.templateUrl != null) {
                        touch = new TouchNodeEdition(body.rect, body.event, body.deep, 1, body.article.b.templateUrl);
                    } else if (body.article.b.epubUrl != null) {
                        touch = new TouchNodeEpub(body.rect, body.event, body.deep, 1, body.article.b.epubUrl);
                    }
                }
                break;
            case OPEN_EDITION:
                if (body.article != null) {
                    if (body.article.b.templateUrl != null) {
                        touch = new TouchNodeEdition(body.rect, body.event, body.deep, 0, body.article.b.templateUrl);
                    }
                }
                break;
            case OPEN_GALLERY:
                if (body.id != null && body.article != null) {
                    // Needs both the id and an article to supply the picture hash.
                    touch = new TouchNodeImage(body.rect, body.event, body.deep, body.article.findPictureHash(), body.id);
                }
                break;
            case OPEN_EPUB:
                if (body.article != null && body.article.b.epubUrl != null) {
                    touch = new TouchNodeEpub(body.rect, body.event, body.deep, 0, body.article.b.epubUrl);
                    ((TouchNodeEpub) touch).link = body.link;
                }
                break;
            case PLAY_VIDEO_FS:
            case PLAY_VIDEO_IN_OBJECT:
                // Created only when the article already holds a video UI node.
                if (body.article != null && body.article.b.uiNodeVideo != null) {
                    touch = new TouchNodePlayVideo(body.rect, body.event, body.deep, body.article.b.uiNodeVideo);
                }
                break;
            case PLAY_BACKGROUND:
            case PLAY_FOREGROUND:
            case PLAY_PAUSE:
            case PLAY_RESUME:
                // Always created. The article adds the tag, the video flag, the download source, a
                // URI for browser articles with text, and a start position. The plugin parameter
                // gives the start position in seconds with 0 as the parse default; for example
                // "12" becomes 12000.
                touch = new TouchNodeMediaPlay(body.rect, body.event, body.deep);
                ((TouchNodeMediaPlay) touch).articleId = body.id;
                ((TouchNodeMediaPlay) touch).command = body.command;

                if (body.article != null) {
                    ((TouchNodeMediaPlay) touch).tagId = body.article.m.tagId;
                    ((TouchNodeMediaPlay) touch).isVideo = body.article.tagType == 2;
                    ((TouchNodeMediaPlay) touch).fromDownloads = body.article.page.m.hasMediaDownloads;

                    if (body.article.b.isBrowser && body.article.b.text != null) {
                        ((TouchNodeMediaPlay) touch).uri = Uri.parse(body.article.b.text.toString());
                    }
                    if (body.article.m.plugInParameter != null) {
                        ((TouchNodeMediaPlay) touch).startPosition = ParseUtils.parseInteger(body.article.m.plugInParameter, 0) * 1000;
                    }
                }
                break;
            case DOWNLOAD_MEDIA: {
                // Without an article, the tag id passed to the node stays -1.
                int tagId = -1;
                if (body.article != null) {
                    tagId = body.article.m.tagId;
                }
                touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, Integer.valueOf(tagId));
            }
            break;
            case SHARE_SCREENSHOT_FACEBOOK:
            case SHARE_SCREENSHOT_TWITTER:
            case SHARE_SCREENSHOT_INSTAGRAM:
            case SHARE_SCREENSHOT_GALLERY:
            case SHARE_SCREENSHOT_EMAIL:
            case SHARE_SCREENSHOT:
                // Screenshot shares reuse the share node and put the link into panelId; the
                // article supplies the tag and the message text.
                touch = new TouchNodeShare(body.rect, body.event, body.deep, body.id, body.command);
                ((TouchNodeShare) touch).panelId = body.link;
                if (body.article != null) {
                    ((TouchNodeShare) touch).tagId = body.article.m.tagId;
                    ((TouchNodeShare) touch).screenshotMsg = body.article.m.plugInParameter;
                }
                break;
            case SCROLL_PANEL_LEFT:
                if (body.article != null) {
                    // Direction codes used here: left 1, right 0, up 3, down 2. Each node gets the
                    // body's page node and returns null without an article.
                    touch = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, body.link, body.article.b.linkedPanelArticle, 1);
                    ((TouchNodeScrollPanelDirection) touch).tnScrollPage = body.pageNode;
                }
                break;
            case SCROLL_PANEL_RIGHT:
                if (body.article != null) {
                    touch = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, body.link, body.article.b.linkedPanelArticle, 0);
                    ((TouchNodeScrollPanelDirection) touch).tnScrollPage = body.pageNode;
                }
                break;
            case SCROLL_PANEL_UP:
                if (body.article != null) {
                    touch = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, body.link, body.article.b.linkedPanelArticle, 3);
                    ((TouchNodeScrollPanelDirection) touch).tnScrollPage = body.pageNode;
                }
                break;
            case SCROLL_PANEL_DOWN:
                if (body.article != null) {
                    touch = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, body.link, body.article.b.linkedPanelArticle, 2);
                    ((TouchNodeScrollPanelDirection) touch).tnScrollPage = body.pageNode;
                }
                break;
            case SCROLL_TO_PANEL:
                // Always created with a null panel article, which is filled in only when an
                // article is present.
                touch = new TouchNodeScrollPanelNumber(body.rect, body.event, body.deep, body.link, null, body.pageNumber);
                if (body.article != null) {
                    ((TouchNodeScrollPanelNumber) touch).panelArticle = body.article.b.linkedPanelArticle;
                    ((TouchNodeScrollPanelNumber) touch).linkToAnotherPage = body.article.b.linkToAnotherPage;
                }
                break;
            case SCROLL_PAGE_UP:
                if (body.article != null) {
                    // Page scrolling targets the page's root panel and its base article instead of
                    // the link, with the same up code 3 and down code 2 as the panel cases.
                    Panel panel = body.article.page.panel;
                    touch = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, panel.m.id, panel.b.baseArticleId, 3);
                    ((TouchNodeScrollPanelDirection) touch).tnScrollPage = body.pageNode;
                }
                break;
            case SWITCH_BETWEEN_DAY_AND_NIGHT:
                // The page number is passed as the argument, boxed.
                touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, Integer.valueOf(body.pageNumber));
                break;
            case SCROLL_PAGE_DOWN:
                if (body.article != null) {
                    Panel panel = body.article.page.panel;
                    touch = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, panel.m.id, panel.b.baseArticleId, 2);
                    ((TouchNodeScrollPanelDirection) touch).tnScrollPage = body.pageNode;
                }
                break;
            case SELECT_IN_COMBO:
                if (body.article != null) {
                    // SELECT_IN_COMBO, SELECT_FONT and SELECT_ANIMATION require an article and
                    // return null without one.
                    touch = new TouchNodeSelectPageComboBox(body.rect, body.event, body.deep, body.article);
                }
                break;
            case SELECT_FONT:
                if (body.article != null) {
                    touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article.getFirstCollection());
                }
                break;
            case SELECT_ANIMATION:
                if (body.article != null) {
                    touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article.m.animationTap);
                }
                break;
            default:
                // Any command not listed above gets a generic command node with no argument.
                touch = new TouchNodeCommand(body.rect, body.event, body.deep, body.command);
                break;
        }

        // Runs after the switch has set its fields, for any node built with an article.
        if (touch != null && body.article != null) {
            touch.initFromArticle(body.article);
        }
        return touch;
    }

    /**
     * Convenience overload that packs the arguments into a body and delegates. articleId is
     * assigned afterwards, so it holds the given id whatever the switch or initFromArticle set.
     */
    public static TouchNode createCommandTouchNode(Command command, int event, String id, int link, Template model) {
        CommandNodeBody body = new CommandNodeBody(command, event, id, link, model);
        TouchNode touch = createCommandTouchNode(body);

        if (touch != null) {
            touch.articleId = id;
        }

        return touch;
    }
}
