package com.cybetec.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;

import com.cybetec.calc.CalcPage;
import com.cybetec.calc.SiblingPages;
import com.cybetec.calc.node.PageUITree;
import com.cybetec.calc.node.touch.TouchNodeDragPage;
import com.cybetec.calc.node.touch.TouchNodeZoomPanel;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerZoom;
import com.cybetec.model.data.Page;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.view.ViewVideoOutput;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.TaskRunMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A normal page (types 0 and 1) with its pop pages: the main page view and one view per built pop
 * page above it, keyed by page id. The pop stacks of the page's stack item say which pop pages
 * are shown; opening, closing and dragging them changes those stacks and the views together.
 */
public class NormalPageContainer extends SimplePageContainer {

    private final Map<Integer, BasePageContainerView> mPopPages = new LinkedHashMap<Integer, BasePageContainerView>();

    /** Pop page that a rebuild brings in with its open animation, or -1. */
    private int mPopToOpen = -1;

    private BasePageContainerView mDragView;
    private StackItem mDragItem;
    private DragInfo mDragInfo;

    private UIContainerView mZoomView;
    private UINodeContainerZoom mZoomNode;

    public NormalPageContainer(Context context, MagPageViewContainer magContainer, CalcPage calcPage) {
        super(context, magContainer, calcPage);
        mPageView = new BasePageContainerView(context, this, calcPage.main.container, calcPage.main.page);
        mPageView.setActive(true);
        addView(mPageView);
        for (PageUITree pop : calcPage.pops) {
            addPopView(pop);
        }
    }

    private BasePageContainerView addPopView(PageUITree pop) {
        BasePageContainerView view = new BasePageContainerView(mContext, this, pop.container, pop.page);
        // a page on its stack more than once gets the view of its upmost item
        BasePageContainerView old = mPopPages.put(pop.page.m.id, view);
        if (old != null) {
            removeView(old);
        }
        addView(view);
        return view;
    }

    @Override
    public void create() {
        super.create();
        for (BasePageContainerView view : mPopPages.values()) {
            view.createViews();
            boolean visible = isPopVisible(view.getPage().m.id);
            view.setVisibility(visible ? VISIBLE : GONE);
            view.setActive(visible);
        }
    }

    /**
     * The main page view and the views of the shown pop pages.
     */
    @Override
    protected List<BasePageContainerView> getShownPageViews() {
        List<BasePageContainerView> views = super.getShownPageViews();
        views.addAll(getVisiblePopPages());
        return views;
    }

    public Map<Integer, BasePageContainerView> getPopPageViews() {
        return mPopPages;
    }

    /**
     * The views of the pop pages that their stacks show, whatever their view visibility is now.
     */
    public List<BasePageContainerView> getVisiblePopPages() {
        List<BasePageContainerView> views = new ArrayList<BasePageContainerView>();
        for (BasePageContainerView view : mPopPages.values()) {
            if (isPopVisible(view.getPage().m.id)) {
                views.add(view);
            }
        }
        return views;
    }

    public SiblingPages getSiblingPages() {
        return mCalcPage.resultData.siblingPages;
    }

    /**
     * Modal dialogs above the page take its touches while they are open.
     */
    public void onDialog(boolean opened) {
        mPageView.setActive(!opened);
        for (BasePageContainerView view : mPopPages.values()) {
            view.setActive(!opened && isPopVisible(view.getPage().m.id));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Pop page state
    // ---------------------------------------------------------------------------------------------

    /**
     * The upmost stack item of the pop page, or null.
     */
    private StackItem getPopItem(int pageId) {
        for (int type : MainPageStackItem.TYPES) {
            List<StackItem> stack = mMainStackItem.getPopStack(type, false);
            if (stack != null) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).pageId == pageId) {
                        return stack.get(i);
                    }
                }
            }
        }
        return null;
    }

    private boolean isPopVisible(int pageId) {
        StackItem item = getPopItem(pageId);
        return item != null && item.visible;
    }

    private int getAnimationSpeed(Page page) {
        return mEnv.pageAnimationSpeed >= 0 ? mEnv.pageAnimationSpeed : page.getAnimationSpeed();
    }

    /**
     * Shows a pop page view with its content loaded, optionally with its open animation.
     */
    private void showPopView(final BasePageContainerView view, final boolean animate) {
        view.dragToX(0);
        view.dragToY(0);
        view.setActive(true);
        view.setVisibility(INVISIBLE);
        view.bringToFront();
        List<BasePageContainerView> views = new ArrayList<BasePageContainerView>();
        views.add(view);
        loadImages(views, new CompleteListener() {
            @Override
            public void complete() {
                if (!isPopVisible(view.getPage().m.id)) {
                    return;
                }
                view.setVisibility(VISIBLE);
                if (animate) {
                    Page page = view.getPage();
                    Animation animation = PageAnimationLauncher.createAnimation(mContext,
                            PageAnimationLauncher.createOpenAnimation(page), getAnimationSpeed(page));
                    PageAnimationLauncher.startAnimationForView(view, animation, null);
                }
                ContainerUtils.focusObtained(view, true);
            }
        });
    }

    /**
     * Hides the view of a pop page, optionally after its close animation, and frees its content.
     */
    private void hidePopView(int pageId, boolean animate) {
        final BasePageContainerView view = mPopPages.get(pageId);
        if (view == null) {
            return;
        }
        view.setActive(false);
        Animation animation = null;
        if (animate && view.getVisibility() == VISIBLE) {
            Page page = view.getPage();
            animation = PageAnimationLauncher.createAnimation(mContext,
                    PageAnimationLauncher.createCloseAnimation(page), getAnimationSpeed(page));
        }
        PageAnimationLauncher.startAnimationForView(view, animation, new CompleteListener() {
            @Override
            public void complete() {
                // shown again meanwhile
                if (isPopVisible(view.getPage().m.id)) {
                    return;
                }
                view.clearAnimation();
                view.setVisibility(GONE);
                ContainerUtils.onScreenChanged(view, false);
                view.unloadStaticImages();
            }
        });
    }

    private boolean hideItems(List<StackItem> items, boolean animate) {
        for (StackItem item : items) {
            hidePopView(item.pageId, animate);
        }
        if (!items.isEmpty()) {
            mEnv.onPageChanged();
        }
        return !items.isEmpty();
    }

    // ---------------------------------------------------------------------------------------------
    // Opening and closing pop pages
    // ---------------------------------------------------------------------------------------------

    /**
     * Puts the pop page on top of its stack, hiding the one shown there. A pop page already built
     * for the same article and collection is shown again; a new one is built with the page (in
     * the background) and comes in with its open animation. The body's listener runs once it is
     * shown.
     */
    public void openPopPage(final OpenPageBody body) {
        Page page = body.page;
        List<StackItem> stack = mMainStackItem.getPopStack(page.m.type, true);
        if (stack == null) {
            completeOpen(body);
            return;
        }
        String article = body.updateArticle ? body.baseArticle : mMainStackItem.article;
        String collection = body.updateCollection ? body.baseCollection : mMainStackItem.collection;
        StackItem top = stack.isEmpty() ? null : stack.get(stack.size() - 1);

        if (top != null && top.pageId == page.m.id && TextUtils.equals(top.article, article)
                && TextUtils.equals(top.collection, collection) && mPopPages.containsKey(top.pageId)) {
            if (!top.visible) {
                top.visible = true;
                showPopView(mPopPages.get(top.pageId), true);
                mEnv.onPageChanged();
            }
            completeOpen(body);
            return;
        }

        if (top != null && top.visible) {
            top.visible = false;
            hidePopView(top.pageId, true);
        }
        // the page is on its stack once
        for (Iterator<StackItem> it = stack.iterator(); it.hasNext(); ) {
            if (it.next().pageId == page.m.id) {
                it.remove();
            }
        }
        StackItem item = new StackItem(page);
        item.article = article;
        item.collection = collection;
        item.visible = true;
        item.fromUser = true;
        stack.add(item);
        mEnv.onPageChanged();

        mPopToOpen = page.m.id;
        rebuild(TaskRunMode.BG, new CalcListener() {
            @Override
            public void onCalculated(CalcPage calcPage) {
                onRecreated(calcPage);
                completeOpen(body);
            }
        });
    }

    private void completeOpen(OpenPageBody body) {
        if (body.listener != null) {
            body.listener.complete();
        }
    }

    /**
     * Hides the shown pop page with the id. Returns whether one was shown.
     */
    public boolean closePopPageById(int id, boolean animate) {
        return hideItems(mMainStackItem.closePopPagesById(id), animate);
    }

    /**
     * Hides the pop page shown on the stack of the type (3 top, 4 bottom, 5 left, 6 right).
     */
    public void closePopPageByType(int type, boolean animate) {
        List<StackItem> items = new ArrayList<StackItem>();
        List<StackItem> stack = mMainStackItem.getPopStack(type, false);
        if (stack != null && !stack.isEmpty()) {
            StackItem top = stack.get(stack.size() - 1);
            if (top.visible) {
                top.visible = false;
                items.add(top);
            }
        }
        hideItems(items, animate);
    }

    /**
     * Hides the shown pop pages that cover the page (floating 1 or 2), except the page's own ones
     * that open with it. Returns whether any was hidden.
     */
    public boolean hideCoverPopPages(boolean animate) {
        List<Integer> ownPops = mMainStackItem.page.m.getPopPages(mEnv.orientation);
        List<StackItem> items = new ArrayList<StackItem>();
        for (int type : MainPageStackItem.TYPES) {
            List<StackItem> stack = mMainStackItem.getPopStack(type, false);
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            StackItem top = stack.get(stack.size() - 1);
            boolean cover = top.page.m.floating == 1 || top.page.m.floating == 2;
            boolean opensWithPage = top.page.m.popMethod == 0 && ownPops.contains(top.pageId);
            if (top.visible && cover && !opensWithPage) {
                top.visible = false;
                items.add(top);
            }
        }
        return hideItems(items, animate);
    }

    /**
     * Hides the shown pop pages that are dragged out from a side (floating 3). Returns whether
     * any was hidden.
     */
    public boolean hideUnderPopPages() {
        return hideItems(mMainStackItem.closePopPagesByFloating(3, false), true);
    }

    /**
     * Hides the pop page with the id, the one a command came from.
     */
    public void hidePopPages(int sourcePageId) {
        closePopPageById(sourcePageId, true);
    }

    /**
     * Deletes the views of the pop pages that are not shown, before the page is animated away.
     */
    public void removeInvisiblePopPages() {
        for (Iterator<Map.Entry<Integer, BasePageContainerView>> it = mPopPages.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, BasePageContainerView> entry = it.next();
            if (!isPopVisible(entry.getKey())) {
                ContainerUtils.delete(entry.getValue());
                removeView(entry.getValue());
                it.remove();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Rebuilding
    // ---------------------------------------------------------------------------------------------

    /**
     * Shows the rebuilt page: the new main page view and new pop page views replace the old ones
     * once their content has loaded. A pop page being opened comes in with its animation.
     */
    @Override
    protected void onRecreated(CalcPage calcPage) {
        super.onRecreated(calcPage);

        final List<BasePageContainerView> oldViews = new ArrayList<BasePageContainerView>(mPopPages.values());
        mPopPages.clear();
        final List<BasePageContainerView> shown = new ArrayList<BasePageContainerView>();
        BasePageContainerView opened = null;
        for (PageUITree pop : calcPage.pops) {
            BasePageContainerView view = addPopView(pop);
            view.createViews();
            int id = pop.page.m.id;
            boolean visible = isPopVisible(id);
            view.setActive(visible);
            view.setVisibility(visible ? INVISIBLE : GONE);
            if (visible) {
                shown.add(view);
            }
            if (id == mPopToOpen) {
                opened = view;
            }
        }
        mPopToOpen = -1;

        final BasePageContainerView toOpen = opened;
        loadImages(shown, new CompleteListener() {
            @Override
            public void complete() {
                for (BasePageContainerView view : oldViews) {
                    ContainerUtils.delete(view);
                    removeView(view);
                }
                for (BasePageContainerView view : shown) {
                    if (isPopVisible(view.getPage().m.id)) {
                        view.setVisibility(VISIBLE);
                    }
                }
                if (toOpen != null && shown.contains(toOpen) && isPopVisible(toOpen.getPage().m.id)) {
                    Page page = toOpen.getPage();
                    Animation animation = PageAnimationLauncher.createAnimation(mContext,
                            PageAnimationLauncher.createOpenAnimation(page), getAnimationSpeed(page));
                    PageAnimationLauncher.startAnimationForView(toOpen, animation, null);
                    ContainerUtils.focusObtained(toOpen, true);
                }
            }
        });
    }

    /**
     * Rebuilds the page and replaces only the main page view; the pop page views stay.
     */
    public void recreateMainPage() {
        recreateMainPage(TaskRunMode.BG);
    }

    private void recreateMainPage(TaskRunMode mode) {
        rebuild(mode, new CalcListener() {
            @Override
            public void onCalculated(CalcPage calcPage) {
                NormalPageContainer.super.onRecreated(calcPage);
            }
        });
    }

    /**
     * Rebuilds the page view that holds the panel: the whole page when a pop page holds it, else
     * the main page.
     */
    public void recreatePanel(int panelId, TaskRunMode mode) {
        for (BasePageContainerView view : getVisiblePopPages()) {
            if (ContainerUtils.findPanel(view, panelId) != null || ContainerUtils.findFlipper(view, panelId) != null
                    || ContainerUtils.findScroll(view, panelId) != null) {
                recreate(mode);
                return;
            }
        }
        recreateMainPage(mode);
    }

    /**
     * After a screen change the video player page keeps playing: its view and the views holding
     * the video output are stretched over the new screen size.
     */
    public void resizeVideoPlayerPage() {
        ViewGroup.LayoutParams params = mPageView.getLayoutParams();
        params.width = mEnv.width;
        params.height = mEnv.height;
        if (params instanceof MarginLayoutParams) {
            ((MarginLayoutParams) params).leftMargin = 0;
            ((MarginLayoutParams) params).topMargin = 0;
        }
        mPageView.setLayoutParams(params);
        View output = findVideoOutput(mPageView);
        View view = output;
        while (view != null && view != mPageView) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (lp instanceof MarginLayoutParams) {
                    ((MarginLayoutParams) lp).leftMargin = 0;
                    ((MarginLayoutParams) lp).topMargin = 0;
                }
                view.setLayoutParams(lp);
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
    }

    private static View findVideoOutput(View view) {
        if (view instanceof ViewVideoOutput) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findVideoOutput(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Dragging pop pages and zoomed panels
    // ---------------------------------------------------------------------------------------------

    /**
     * Starts dragging a pop page that slides from a side: a hidden one in (the finger moving from
     * its side), a shown one out. side is the finger's direction: 0 left, 1 right, 2 up, 3 down.
     * Returns false when the drag is not for this pop page.
     */
    public boolean onDragStart(TouchNodeDragPage node, int side) {
        BasePageContainerView view = mPopPages.get(node.pageId);
        StackItem item = getPopItem(node.pageId);
        if (view == null || item == null) {
            return false;
        }
        Page page = view.getPage();
        DragInfo info = new DragInfo();
        int openSide;
        switch (page.m.type) {
            case 3:
                info.side = DragInfo.TOP;
                info.distance = page.b.height;
                openSide = 3;
                break;
            case 4:
                info.side = DragInfo.BOTTOM;
                info.distance = page.b.height;
                openSide = 2;
                break;
            case 5:
                info.side = DragInfo.LEFT;
                info.distance = page.b.width;
                openSide = 1;
                break;
            case 6:
                info.side = DragInfo.RIGHT;
                info.distance = page.b.width;
                openSide = 0;
                break;
            default:
                return false;
        }
        // the closing direction is the opposite one: 0 and 1, 2 and 3
        int closeSide = openSide ^ 1;
        if (side != (item.visible ? closeSide : openSide)) {
            return false;
        }

        if (!item.visible) {
            // starts from its hidden place: LEFT and TOP hide at +distance, the others at -distance
            int hidden = info.getMinValue() == 0 ? info.distance : -info.distance;
            if (info.vertical()) {
                view.dragToY(hidden);
            } else {
                view.dragToX(hidden);
            }
            view.setVisibility(VISIBLE);
            view.bringToFront();
            List<BasePageContainerView> views = new ArrayList<BasePageContainerView>();
            views.add(view);
            loadImages(views, null);
        }
        view.onDragStart();
        mDragView = view;
        mDragItem = item;
        mDragInfo = info;
        return true;
    }

    /**
     * Starts moving a zoomed panel's content. Returns false when the page does not show it.
     */
    public boolean onDragStart(TouchNodeZoomPanel node) {
        for (BasePageContainerView view : getShownPageViews()) {
            UIContainerView zoomView = findNodeView(view, node.uiNode);
            if (zoomView != null) {
                mZoomView = zoomView;
                mZoomNode = node.uiNode;
                return true;
            }
        }
        return false;
    }

    private static UIContainerView findNodeView(View view, UINodeContainer node) {
        if (view instanceof UIContainerView && ((UIContainerView) view).getNode() == node) {
            return (UIContainerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                UIContainerView found = findNodeView(group.getChildAt(i), node);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Moves the dragged pop page (within its DragInfo range) or the zoomed content (within its
     * size) opposite to the finger's delta.
     */
    public void onDrag(int dx, int dy) {
        if (mDragView != null) {
            if (mDragInfo.vertical()) {
                int current = mDragInfo.checkValue(mDragView.getDragY() - dy);
                if (current != mDragView.getDragY()) {
                    mDragView.dragToY(current);
                }
            } else {
                int current = mDragInfo.checkValue(mDragView.getDragX() - dx);
                if (current != mDragView.getDragX()) {
                    mDragView.dragToX(current);
                }
            }
        } else if (mZoomView != null) {
            int contentWidth = 0;
            int contentHeight = 0;
            for (UINode child : mZoomNode.childs) {
                contentWidth = Math.max(contentWidth, child.rect.right);
                contentHeight = Math.max(contentHeight, child.rect.bottom);
            }
            int maxX = Math.max(0, contentWidth - mZoomNode.rect.width());
            int maxY = Math.max(0, contentHeight - mZoomNode.rect.height());
            int x = Math.max(0, Math.min(maxX, mZoomView.getScrollX() - dx));
            int y = Math.max(0, Math.min(maxY, mZoomView.getScrollY() - dy));
            mZoomView.scrollTo(x, y);
        }
    }

    /**
     * A dragged pop page animates to shown or hidden, as the drag's last move says, and its stack
     * follows; a zoomed panel keeps its position on the stack.
     */
    public void onDragEnd() {
        if (mDragView != null) {
            final BasePageContainerView view = mDragView;
            final StackItem item = mDragItem;
            final boolean visible = view.isVisibleOnDragEnd(mDragInfo);
            DragInfo info = mDragInfo;
            mDragView = null;
            mDragItem = null;
            mDragInfo = null;

            if (visible && !item.visible) {
                // it becomes the top of its stack, the one shown there is hidden
                List<StackItem> stack = mMainStackItem.getPopStack(item.page.m.type, true);
                for (StackItem other : stack) {
                    if (other != item && other.visible) {
                        other.visible = false;
                        hidePopView(other.pageId, false);
                    }
                }
                stack.remove(item);
                stack.add(item);
            }
            boolean changed = item.visible != visible;
            item.visible = visible;
            view.setActive(visible);
            view.onDragEnd(info, visible, getAnimationSpeed(view.getPage()), new CompleteListener() {
                @Override
                public void complete() {
                    if (!item.visible) {
                        view.setVisibility(GONE);
                        view.dragToX(0);
                        view.dragToY(0);
                        ContainerUtils.onScreenChanged(view, false);
                        view.unloadStaticImages();
                    } else {
                        ContainerUtils.focusObtained(view, true);
                    }
                }
            });
            if (changed) {
                mEnv.onPageChanged();
            }
        } else if (mZoomView != null) {
            int pageId = mZoomView.getPageView().getPage().m.id;
            if (mEnv.getPageStack() != null) {
                mEnv.getPageStack().saveScroll(pageId, mZoomNode.panelId, mZoomNode.articleId, mZoomView.getScrollX());
            }
            mZoomView = null;
            mZoomNode = null;
        }
    }
}
