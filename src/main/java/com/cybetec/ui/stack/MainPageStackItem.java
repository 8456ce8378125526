/*
 * Describes one main page in the navigation history together with four pop-page stacks (left, top,
 * right, bottom) attached to it. It captures the environment's group and orientation in updateEnv
 * so isChanged can tell when the page must be rebuilt. buildPopPages fills the pop stacks from the
 * page's own pop-page ids, carries over stay-open pop pages from the previous item, and then
 * resolveVisibility leaves at most the top of each stack visible. The scroll, close and presence
 * methods walk those stacks in TYPES order. Per-panel article replacements are kept in
 * ReplacePanelItem records keyed by panel id.
 */
package com.cybetec.ui.stack;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.FavoriteItem;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.Template;
import com.cybetec.ui.Environment;

import java.util.ArrayList;
import java.util.List;

public class MainPageStackItem extends StackItem {
    
    /**
     * Read live by isChanged and buildPopPages, so later changes to the environment are seen here.
     */
    private Environment mEnv;
    private Template mModel;

    /**
     * Snapshot of mEnv.group and mEnv.orientation taken by updateEnv; compared by isChanged.
     */
    public int group;
    public int orientation;
    public Rect touchArea;
    
    /**
     * Created lazily by getPopStack with create set; null means no pop pages of that type, and
     * buildPopPages resets all four to null.
     */
    private List<StackItem> mPopLeftStack;
    private List<StackItem> mPopRightStack;
    private List<StackItem> mPopTopStack;
    private List<StackItem> mPopBottomStack;
    /**
     * One replacement record per panel id, created on the first replacePanelArticle call for that
     * id.
     */
    private SparseArray<ReplacePanelItem> mArticleReplacements = new SparseArray<ReplacePanelItem>();
    public String internetLink;
    /**
     * FAVORITES and SEARCH are the values used for scrollCollectionType.
     */
    public static final int FAVORITES = 0;
    public static final int SEARCH = 1;
    public int scrollCollectionType;
    /**
     * Filled by setScrollCollectionItems; stays null until then.
     */
    public List<String> scrollCollectionItems;
    public boolean isScrollCollection = true;
                   
    private List<Article> mMenuPanelItems;
    
    // Pop stack types: left, top, right, bottom
    public static final int[] TYPES = {
        5, 
        3, 
        6, 
        4
    };
    public PagePosition pagePosition;
    
    public boolean isMagazinePage() {
        return page.m.type == 0;
    }
    
    /**
     * updateEnv runs here so isChanged starts false; touchArea is assigned the environment's Rect
     * reference, not a copy.
     */
    public MainPageStackItem(Page page, Environment env, Template model) {
        super(page);
        mEnv = env;
        mModel = model;
        updateEnv();
        touchArea = mEnv.touchArea;
        pagePosition = new PagePosition();
    }
    
    public class PagePosition {
        public int count;
        public int position;
     }

    /**
     * True once the environment's group or orientation differs from the snapshot; MainPageStack
     * then calls updateEnv and buildPopPages.
     */
    public boolean isChanged() {
        return group != mEnv.group || orientation != mEnv.orientation;
    }
    
    public void updateEnv() {
        group = mEnv.group;
        orientation = mEnv.orientation;
    }
    
    /**
     * FAVORITES builds a new list of favorite dataIds in their stored order; SEARCH copies the
     * model's search list into a new list. Any other value sets only the type and leaves the items
     * unchanged.
     */
    public void setScrollCollectionItems(int type) {
        scrollCollectionType = type;
        if (type == MainPageStackItem.FAVORITES) {
            scrollCollectionItems = new ArrayList<String>();
            List<FavoriteItem> favorites = mModel.getFavorites().getItems();
            for (FavoriteItem fav : favorites) {
                scrollCollectionItems.add(fav.dataId);
            }
        } else if (type == MainPageStackItem.SEARCH) {
            scrollCollectionItems = new ArrayList<String>(mModel.getSearch());
        }
    }
    
    /**
     * Creates the panel's record on first use; the result is true only when the stored value
     * actually changed.
     */
    public boolean replacePanelArticle(int id, String key, String value) {
        ReplacePanelItem item = mArticleReplacements.get(id, null);
        if (item == null) {
            item = new ReplacePanelItem();
            mArticleReplacements.put(id, item);
        }
        return item.replaceArticle(key, value);
    }
    
    public String getArticleForReplacement(int id, String key) {
        ReplacePanelItem item = mArticleReplacements.get(id, null);
        return item != null ? item.getReplaceArticle(key) : null;
    }
    
    /**
     * True once replacePanelArticle has been called for the id, whatever value was stored.
     */
    public boolean needReplaceArticleForPanel(int id) {
        return mArticleReplacements.get(id, null) != null;
    }
    
    public boolean showPushPopPages() {
        return false;
    }
    
    /**
     * Saves on this page when the id matches; otherwise on the first pop item with that id in
     * TYPES order. An id that matches nothing saves nothing.
     */
    public void saveScroll(int id, int x, String group, ScrollPosition value) {
        if (id == pageId) {
            saveScroll(x, group, value);
        } else {
            for (int type : TYPES) {
                List<StackItem> stack = getPopStack(type, false);
                if (stack != null) {
                    for (StackItem item : stack) {
                        if (item.pageId == id) {
                            item.saveScroll(x, group, value);
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Checks this item first, then each pop item in TYPES order, stopping at the first stored
     * position; with none found it returns ScrollPosition.DEFAULT.
     */
    public ScrollPosition findSavedScrollPosition(int id, String group) {
        ScrollPosition position = getScrollPosition(id, group);
        
        if (position == null) {
            for (int type : TYPES) {
                List<StackItem> stack = getPopStack(type, false);
                if (stack != null) {
                    for (StackItem item : stack) {
                        position = item.getScrollPosition(id, group);
                        if (position != null) {
                            break;
                        }
                    }
                }
                if (position != null) {
                    break;
                }
            }
        }
        
        return position != null ? position : ScrollPosition.DEFAULT;
    }
    
    /**
     * Maps the type codes 5, 6, 3, 4 to the left, right, top and bottom stacks; without create, a
     * missing stack gives null.
     */
    public List<StackItem> getPopStack(int type, boolean create) {
        List<StackItem> stack = null;
        switch (type) {
            case 5:
                stack = mPopLeftStack;
                break;
            case 6:
                stack = mPopRightStack;
                break;
            case 3:
                stack = mPopTopStack;
                break;
            case 4:
                stack = mPopBottomStack;
                break;
        }
        
        if (stack == null && create) {
            stack = new ArrayList<StackItem>();
            
            switch (type) {
                case 5:
                    mPopLeftStack = stack;
                    break;
                case 6:
                    mPopRightStack = stack;
                    break;
                case 3:
                    mPopTopStack = stack;
                    break;
                case 4:
                    mPopBottomStack = stack;
                    break;
            }
        }
        
        return stack;
    }
    
    private boolean isPopPageValid(Page page) {
        // Rejects pages that use a pop method without floating, and any page with pop method 3.
        // Example: popMethod 0 with floating 0 passes, popMethod 2 with floating 0 fails.
        if (page.m.popMethod != 0 && page.m.floating == 0) {
            return false;
        }
        
        return page.m.popMethod != 3;
    }
    
    public void buildPopPages(MainPageStackItem prevItem) {
        // Clearing all four stacks discards any pop state from an earlier build.
        mPopBottomStack = null;
        mPopRightStack = null;
        mPopTopStack = null;
        mPopLeftStack = null;
        
        // Open pop pages of this page
        List<Integer> idsList = page.m.getPopPages(mEnv.orientation);
        // Each valid pop page goes to the stack chosen by its own page type and takes this item's
        // article and collection.
        for (int id : idsList) {
            Page popupPage = mModel.findPageById(id, mEnv.group, mEnv.orientation);
            if (popupPage != null && isPopPageValid(popupPage)) {
                List<StackItem> stack = getPopStack(popupPage.m.type, true);
                
                StackItem item = new StackItem(popupPage);
                item.article = this.article;
                item.collection = this.collection;
                stack.add(item);
            }
        }
        
        // Carry over visible stay-open pop pages of the previous page
        for (int i = 0; i < TYPES.length; ++i) {
            // The previous item's top pop page of this type is carried over only when it is
            // visible and marked stayOpen.
            StackItem push = null;
            
            if (prevItem != null) {
                List<StackItem> stack = prevItem.getPopStack(TYPES[i], false);
                if (stack != null) {
                    int size = stack.size();
                    if (size > 0) {
                        push = stack.get(size - 1);
                        if (!push.visible || !push.page.m.stayOpen) {
                            // Don't push this page
                            push = null;
                        }
                    }
                }
            }
            
            // Runs for every type, also without a carried page, so the visibility of this page's
            // own pop pages is set too.
            resolveVisibility(TYPES[i], push);
        }
    }

    private void resolveVisibility(int stackType, StackItem push) {
        // A stack is created only when there is a page to carry over; otherwise a missing stack
        // stays null and is skipped.
        boolean close = push != null;
        List<StackItem> stack = getPopStack(stackType, close);
        
        if (stack != null) {
            if (close) {
                stack.add(push);
            }
            
            int size = stack.size();
            for (int i = 0; i < size; ++i) {
                StackItem item = stack.get(i);
                // Every entry below the top is hidden; a carried-over top is always shown.
                if (i == size - 1) {
                    if (close) {
                        item.visible = true;
                    } else {
                        // Without a carried page, a top with floating 1 or 2 is shown only when
                        // its popMethod is 0, and any other top is shown unless its floating is 3.
                        // Example: floating 3 stays hidden, floating 0 is shown.
                        if (item.page.m.floating == 1 || item.page.m.floating == 2) {
                            item.visible = item.page.m.popMethod == 0;
                        } else {
                            item.visible = item.page.m.floating != 3;
                        }
                    }
                } else {
                    item.visible = false;
                }
            }
        }
    }

    /**
     * Looks only at the top of each stack, hiding the visible ones with the given floating value
     * and removing them when asked; returns them in TYPES order.
     */
    public List<StackItem> closePopPagesByFloating(int floating, boolean remove) {
        List<StackItem> items = new ArrayList<StackItem>();
        for (int type : TYPES) {
            List<StackItem> stack = getPopStack(type, false);
            if (stack != null) {
                int size = stack.size();
                if (size > 0) {
                    StackItem item = stack.get(size - 1);
                    if (item.page.m.floating == floating && item.visible) {
                        item.visible = false;
                        if (remove) {
                            stack.remove(item);
                        }
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }
    
    /**
     * Like closePopPagesByFloating but matches the page id and never removes items from their
     * stacks.
     */
    public List<StackItem> closePopPagesById(int id) {
        List<StackItem> items = new ArrayList<StackItem>();
        for (int type : TYPES) {
            List<StackItem> stack = getPopStack(type, false);
            if (stack != null) {
                int size = stack.size();
                if (size > 0) {
                    StackItem item = stack.get(size - 1);
                    if (item.visible && item.page.m.id == id) {
                        item.visible = false;
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }
    
    /**
     * Used after a back step: hides each visible top that has floating 3, or floating 1 or 2 and
     * is neither stayOpen nor among this page's pop pages for the current orientation.
     */
    List<StackItem> closeTopPopPages() {
        List<Integer> popPages = page.m.getPopPages(mEnv.orientation);
        List<StackItem> items = new ArrayList<StackItem>();
        for (int type : TYPES) {
            List<StackItem> stack = getPopStack(type, false);
            if (stack != null) {
                int size = stack.size();
                if (size > 0) {
                    StackItem item = stack.get(size - 1);
                    boolean close = item.page.m.floating == 3;
                    boolean popToAnother = !item.page.m.stayOpen
                            && !popPages.contains(item.page.m.id)
                            && (item.page.m.floating == 2 || item.page.m.floating == 1);
                    if (item.visible && (close || popToAnother)) {
                        item.visible = false;
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }
    
    /**
     * Scans every entry, not just the tops, for a visible page with floating 3.
     */
    public boolean hasOpenedUnderPopPages() {
        for (int type : TYPES) {
            List<StackItem> stack = getPopStack(type, false);
            if (stack != null) {
                for (StackItem item : stack) {
                    if (item.page.m.floating == 3 && item.visible) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * The ids must match; a type 0 page without duplicateOnScroll then accepts any article, while
     * other pages need the same article, with two nulls counting as equal.
     */
    public boolean isElementLinkToThisPage(final int resolvedPageId, final String article) {
        return (resolvedPageId == pageId)
                && ((page.m.type == 0 && !page.m.duplicateOnScroll) || TextUtils.equals(article, this.article));
    }
    
    public void setMenuPanelItems(List<Article> items) {
        mMenuPanelItems = items;
    }
    
    public List<Article> getMenuPanelItems() {
        // When prebuilt articles were removed, this flags needUpdateSiblingPages and returns null
        // instead of the stored list.
        if (isPreBuild() && preBuild.wereArticlesRemoved) {
            preBuild.needUpdateSiblingPages = true;
            return null;
        }
        
        return mMenuPanelItems;
    }
    
    /**
     * Matches this page's own id or any visible pop item, at any depth of its stack.
     */
    public boolean isPagePresented(int id) {
        if (pageId == id) {
            return true;
        }
        
        for (int type : TYPES) {
            List<StackItem> stack = getPopStack(type, false);
            if (stack != null) {
                for (StackItem item : stack) {
                    if (item.visible && item.pageId == id) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

}
