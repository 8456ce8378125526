/*
 * Builds the drawable and touch node tree for one panel of a page. The constructor keeps the typed
 * Panel, and needNewContainer creates a container only for panels that can be shown or hidden at
 * runtime or that a page captures as a screenshot. start() queues an analytics view event, runs
 * the base setup, then adds background, picture and border nodes and an open-page touch node for
 * linked panels. It then picks one layout (zoom, map, floating or scrolling list, carousel,
 * flipper or plain) and feeds each child through processItem into the chosen container. Every
 * touch node it adds is stamped with the panel's base article id.
 */
package com.cybetec.calc.node;

import android.graphics.Rect;

import com.cybetec.calc.AnalyticsViewEvent;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeEmpty;
import com.cybetec.calc.node.touch.TouchNodeOpenClose;
import com.cybetec.calc.node.touch.TouchNodeScrollPanel;
import com.cybetec.calc.node.touch.TouchNodeZoomPanel;
import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerFlipper;
import com.cybetec.calc.node.ui.UINodeContainerPanel;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.calc.node.ui.UINodeContainerZoom;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.calc.node.ui.UINodeMap;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Panel;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.List;

class ProcessPanel extends ProcessBasePanel {

    private Panel panel;

    ProcessPanel(PageUITree pageUITree, Panel panel, UINodeContainer parent, int basePanelIndex, int childLevel, int deep) {
        super(pageUITree, panel, parent, basePanelIndex, childLevel, deep);
        this.panel = panel;
    }

    @Override
    UINodeContainer needNewContainer() {
        UINodeContainer container = null;

        // A container exists only for dynamic show/hide panels or screenshot panels; for any other
        // panel null is returned. Its initial visibility comes from the page's hidden-panel
        // record, keyed by panel id, base article id and base collection.
        if (panel.b.isDynamicShowHidePanel || panel.page.m.isScreenshotPanel(panel.m.id)) {
            container = new UINodeContainerPanel(childRect, parentNode, deep, panel);

            Panel basePanel = (Panel) this.basePanel;
            container.visible = !basePanel.page.model.hiddenPanels.isHidden(basePanel.m.id, basePanel.b.baseArticleId, basePanel.b.baseCollection);
        }

        return container;
    }

    @Override
    void start() {
        BasePanel basePanel;

        // The analytics event is queued before super.start(), so it is recorded even when a layout
        // branch below returns early.
        if (panel.m.analyticsView != null) {
            AnalyticsViewEvent event = new AnalyticsViewEvent();
            event.event = panel.m.analyticsView;
            event.baseArticleId = panel.b.baseArticleId;

            getResult().analyticsViewEvents.add(event);
        }

        super.start();

        // Background, picture and border nodes are added in this order: the background covers the
        // whole childRect, while the picture and the border use the rect with paddings.
        if (!Utils.isColorTransparent(panel.m.backgroundColor)) {
            UINodeColor uiNodeColor = new UINodeColor(childRect, parentNode, deep, panel);
            uiNodeColor.color = panel.m.backgroundColor;
            uiNodeColor.roundCorners = panel.m.roundCorners;
            addUINode(uiNodeColor);
        }

        if (panel.b.screenPicture != null) {
            UINodeImage uiNodeImage = new UINodeImage(childRectWithPaddings, parentNode, deep, panel);
            uiNodeImage.roundCorners = panel.m.roundCorners;
            uiNodeImage.picture = panel.b.screenPicture;
            uiNodeImage.pictureScale = panel.m.pictureScale;
            configureImageNode(uiNodeImage, panel.m.pictureMode);
            addUINode(uiNodeImage);
        }

        // A border needs both a positive width and a non-transparent color; the node reuses
        // UINodeColor with width set.
        if (panel.m.borderWidth > 0 && !Utils.isColorTransparent(panel.m.borderColor)) {
            UINodeColor uiNodeColor = new UINodeColor(childRectWithPaddings, parentNode, deep, panel);
            uiNodeColor.color = panel.m.borderColor;
            uiNodeColor.width = panel.m.borderWidth;
            uiNodeColor.roundCorners = panel.m.roundCorners;
            addUINode(uiNodeColor);
        }

        UINodeContainer containerFloating = null;
        UINodeContainer container = null;

        // A linked panel gets a touch node that opens the linked page, except for panel type 5.
        if (panel.link != -1 && panel.panelType != 5) {
            TouchNode touchNode = TouchNodeOpenClose.createOpenPage(childRect, 1, deep, panel.link, panel.m.forgetCollection);
            addTouchNode(touchNode);
        }

        // Only the first child decides the zoom, flipper and page-container choices below; with no
        // children it stays null.
        basePanel = panel.items.size() > 0 ? panel.items.get(0) : null;

        // Zoom applies only when the zoom exceeds 100 and the first child is wider or taller than
        // the panel itself.
        if (panel.getZoom() > 100 && basePanel != null && (basePanel.b.width > panel.b.width || basePanel.b.height > panel.b.height)) {

            UINodeContainerZoom temp = new UINodeContainerZoom(childRect, parentNode, deep, panel);
            container = temp;
            // A saved scroll of -1 means nothing was stored for this panel, so the start position
            // is derived from zoomedAlignment instead.
            temp.startScrollX = getStackItem().getSavedScroll(panel.m.id,
                    panel.b.baseArticleId);
            if (temp.startScrollX == -1) {
                // Overflow is clamped at zero. Example: child width 800, panel width 600 gives
                // widthDif 200; alignment 1 starts at scroll X 100 and alignment 2 at 200.
                int widthDif = Math.max(basePanel.b.width - panel.b.width, 0);
                int heightDif = Math.max(basePanel.b.height - panel.b.height, 0);

                switch (panel.m.zoomedAlignment) {
                    case 1:
                        temp.startScrollX = widthDif / 2;
                        break;
                    case 2:
                        temp.startScrollX = widthDif;
                        break;
                    case 3:
                        temp.startScrollY = heightDif / 2;
                        break;
                    case 4:
                        temp.startScrollX = widthDif / 2;
                        temp.startScrollY = heightDif / 2;
                        break;
                    case 5:
                        temp.startScrollX = widthDif;
                        temp.startScrollY = heightDif / 2;
                        break;
                    case 6:
                        temp.startScrollY = heightDif;
                        break;
                    case 7:
                        temp.startScrollX = widthDif / 2;
                        temp.startScrollY = heightDif;
                        break;
                    case 8:
                        temp.startScrollX = widthDif;
                        temp.startScrollY = heightDif;
                        break;
                }
            } else {
                // the vertical scroll position is stored under the negated panel id
                temp.startScrollY = getStackItem().getSavedScroll(-panel.m.id,
                        panel.b.baseArticleId);
            }
            TouchNodeZoomPanel touchNode = new TouchNodeZoomPanel(childRect, 192, deep);
            touchNode.uiNode = temp;
            addTouchNode(touchNode);
        } else if (panel.panelType == 4) {
            UINodeMap uiNode = new UINodeMap(childRect, parentNode, deep, panel);
            for (BasePanel basePanel2 : panel.items) {
                try {
                    // A child that is not an Article, or whose data lookup fails, throws; the
                    // exception is printed and only that item is skipped.
                    Article article = (Article) basePanel2;
                    Data data = getTemplate().getData(article.id);

                    UINodeMap.MapItem item = new UINodeMap.MapItem();

                    item.id = article.id;
                    item.location = data.getTagValue(30);
                    item.commandArticle = article.findCommandArticle(Command.SELECT_ARTICLE);

                    if (item.commandArticle != null) {
                        // The selected state is only looked up for items that have a
                        // select-article command; the rest keep the default.
                        item.selected = getTemplate().isArticleSelected(article.id);
                    }

                    item.pin = article.b.screenPicture;
                    item.focusedPin = article.b.focusedScreenPicture;
                    item.link = article.link;

                    uiNode.items.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            addUINode(uiNode);
            addTouchNode(new TouchNodeEmpty(childRect, 192, deep));
            return;
        } else if (panel.panelType == 0 || basePanel == null || !panel.isPageContainer()) {
            // The carousel path is taken only by a horizontal panel with at least one child
            // flagged as a carousel; every other panel of this group goes through the list layout
            // below.
            if (!panel.isHorizontalPanel() || panel.items.size() <= 0 || !panel.isCarousel()) {
                // Set when any child is an Article with resizeType 1, tagType 4, an articleType
                // other than 2, and text or tag text present; such a panel then gets a vertical
                // scroll container.
                boolean containsDynamicWebView = false;
                for (BasePanel basePanel3 : panel.items) {
                    if (basePanel3.m.resizeType != 1 || !(basePanel3 instanceof Article)) {
                        continue;
                    }

                    Article article = (Article) basePanel3;
                    CharSequence text = article.b.text != null ? article.b.text : article.b.tagText;
                    if (text == null || article.tagType != 4 || article.m.articleType == 2) {
                        continue;
                    }

                    containsDynamicWebView = true;
                    break;
                }

                if (panel.isVerticalPanel() || panel.isHorizontalPanel()) {
                    // A copy of childRect is shrunk by each top/bottom floating child, so the
                    // scroll area leaves room for it. Example: top 0, bottom 1000 and a child of
                    // height 100 with align 0 gives top 100; with align 1 it gives bottom 900.
                    Rect childRectVertOrHorizPanel = new Rect(childRect);
                    List<BasePanel> floatingChildren = new ArrayList<BasePanel>();

                    for (BasePanel basePanel5 : panel.items) {
                        // Children with alignType 2 are collected as floating but do not shrink
                        // the scroll rect.
                        boolean floatingLeftRight = basePanel5.m.alignType == 2;
                        boolean floatingTopBottom = basePanel5.m.alignType == 3;
                        if (!floatingLeftRight && !floatingTopBottom) {
                            continue;
                        }

                        floatingChildren.add(basePanel5);
                        if (floatingTopBottom) {
                            switch (basePanel5.align) {
                                case 0:
                                    childRectVertOrHorizPanel.top += basePanel5.b.height;
                                    break;
                                case 1:
                                    childRectVertOrHorizPanel.bottom -= basePanel5.b.height;
                                    break;
                                case 2:
                                    childRectVertOrHorizPanel.left += basePanel5.b.width;
                                    break;
                                case 3:
                                    childRectVertOrHorizPanel.right -= basePanel5.b.width;
                                    break;
                            }
                        }
                    }
                    // Floating children are removed from panel.items itself, so the main child
                    // loop below skips them; they are drawn only in containerFloating.
                    panel.items.removeAll(floatingChildren);

                    // Any floating child forces a vertical scroll container, even in a horizontal
                    // panel. Otherwise a vertical panel needs overflowing height or a dynamic web
                    // view.
                    if (floatingChildren.size() > 0 || (panel.isVerticalPanel() && (panel.b.overHeight > 0 || containsDynamicWebView))) {
                        UINodeContainerScroll scrollTemp = new UINodeContainerScroll(childRectVertOrHorizPanel, parentNode, deep, panel);
                        scrollTemp.scrollRect = calcScrollRect(childRectVertOrHorizPanel, 0, panel.b.overHeight);
                        scrollTemp.startScroll = panel.b.startScroll;
                        scrollTemp.scrollType = UINodeContainerScroll.SCROLL_TYPE_VER;
                        scrollTemp.externalCollection = panel.b.externalCollection;
                        scrollTemp.flip = panel.panelType == 3;
                        scrollTemp.containsDynamicWebView = containsDynamicWebView;
                        // Pull-to-refresh and pull-to-close are enabled only when the page names
                        // this exact panel id, and -1 means no panel is named.
                        scrollTemp.pullToRefresh =
                                panel.page.m.refreshPanel != -1 &&
                                        panel.page.m.refreshPanel == panel.m.id;
                        scrollTemp.pullToClose =
                                panel.page.m.closePanel != -1 &&
                                        panel.page.m.closePanel == panel.m.id;
                        if (panel.items.size() > 0) {
                            // Content runs in reverse when the first remaining child is aligned
                            // with align 1, and with align 3 in the horizontal case.
                            scrollTemp.inverse = panel.items.get(0).align == 1;
                        }
                        addTouchNode(new TouchNodeEmpty(childRectVertOrHorizPanel, 16, deep));

                        container = scrollTemp;
                    } else if (panel.isHorizontalPanel() && panel.b.overWidth > 0) {
                        UINodeContainerScroll scrollTemp = new UINodeContainerScroll(childRectVertOrHorizPanel, parentNode, deep, panel);
                        scrollTemp.scrollRect = calcScrollRect(childRectVertOrHorizPanel, panel.b.overWidth, 0);
                        scrollTemp.startScroll = panel.b.startScroll;
                        scrollTemp.scrollType = UINodeContainerScroll.SCROLL_TYPE_HOR;
                        scrollTemp.externalCollection = panel.b.externalCollection;
                        if (panel.items.size() > 0) {
                            scrollTemp.inverse = panel.items.get(0).align == 3;
                        }
                        addTouchNode(new TouchNodeEmpty(childRectVertOrHorizPanel, 8, deep));

                        container = scrollTemp;
                    }
                    if (floatingChildren.size() > 0) {
                        // The floating container spans the full childRect, not the shrunk one, and
                        // is added after the scroll container.
                        containerFloating = new UINodeContainer(childRect, parentNode, deep, panel);
                        containerFloating.containsScrollFloatingPanels = true;
                        for (BasePanel basePanel3 : floatingChildren) {
                            processItem(basePanel3, containerFloating, 0, 0);
                        }
                    }

                }
            } else {
                // items.get(0) below is safe because this path requires a non-empty item list. A
                // scrollType other than 11, 4, 5 or 6 leaves the container's default scroll type.
                container = new UINodeContainerScroll(childRect, parentNode, deep, panel);
                switch (panel.scrollType) {
                    case 11:
                        ((UINodeContainerScroll) container).scrollType = UINodeContainerScroll.SCROLL_TYPE_CENTER_FOCUS;
                        break;
                    case 4:
                        ((UINodeContainerScroll) container).scrollType = UINodeContainerScroll.SCROLL_TYPE_CAROUSEL;
                        break;
                    case 5:
                        ((UINodeContainerScroll) container).scrollType = UINodeContainerScroll.SCROLL_TYPE_CYCLIC_CAROUSEL;
                        break;
                    case 6:
                        ((UINodeContainerScroll) container).scrollType = UINodeContainerScroll.SCROLL_TYPE_DISCO;
                        break;
                }

                ((UINodeContainerScroll) container).inverse = panel.items.get(0).align == 3;
                ((UINodeContainerScroll) container).start = panel.b.startScroll;

                addUINode(container);
                addTouchNode(new TouchNodeEmpty(childRect, 8, deep));
                for (BasePanel basePanel4 : panel.items) {
                    processItem(basePanel4, container, 0, 0);
                }
                // The carousel path returns early, so no debug borders are added for it.
                return;
            }
        } else {
            // The flipper path is reached when panel type is not 0, a first child exists and the
            // panel is a page container. The first child's align picks the flipper type and
            // direction.
            container = new UINodeContainerFlipper(childRect, parentNode, deep, panel);
            int flag = 0;

            if (panel.isHorizontalPanel()) {
                if (basePanel.align == 3) {
                    ((UINodeContainerFlipper) container).type = 1;
                    ((UINodeContainerFlipper) container).inverse = true;
                } else {
                    ((UINodeContainerFlipper) container).type = 0;
                    ((UINodeContainerFlipper) container).inverse = false;
                }
                flag = 64;
            } else {
                if (basePanel.align == 1) {
                    ((UINodeContainerFlipper) container).type = 3;
                    ((UINodeContainerFlipper) container).inverse = true;
                } else {
                    ((UINodeContainerFlipper) container).type = 2;
                    ((UINodeContainerFlipper) container).inverse = false;
                }
                flag = 128;
            }

            // A swipe touch node is added only when scrollType is not 2 and there are at least two
            // pages to flip between.
            if (panel.scrollType != 2) {
                if (panel.items != null && panel.items.size() > 1) {
                    TouchNodeScrollPanel touchNode = new TouchNodeScrollPanel(childRect, flag, deep, panel.m.id, panel.b.baseArticleId);
                    touchNode.tnScrollPage = getTouchNodeScrollPage();
                    addTouchNode(touchNode);
                }
            }

            ((UINodeContainerFlipper) container).playTime = panel.getPagePanelPlayTime();
        }

        // Without a container, children are processed straight into the current parent rather than
        // into a new container.
        if (container == null) {
            for (BasePanel basePanel3 : panel.items) {
                processItem(basePanel3);
            }
        } else {
            addUINode(container);
            for (BasePanel basePanel3 : panel.items) {
                processItem(basePanel3, container, 0, 0);
            }
        }

        if (containerFloating != null) {
            addUINode(containerFloating);
        }

        addUIDebugBorders();
    }

    /**
     * Every touch node added by this class passes through here, so each one is stamped with the
     * base article id after the base class registers it.
     */
    @Override
    void addTouchNode(TouchNode touchNode) {
        super.addTouchNode(touchNode);
        touchNode.articleId = panel.b.baseArticleId;
    }
}
