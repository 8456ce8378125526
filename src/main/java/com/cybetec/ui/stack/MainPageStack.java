/*
 * Keeps the navigation history of main pages as a list whose first entry is the root page and
 * whose last entry is the current page, plus one optional dialog page held outside that list.
 * processNormalPage is the main entry: it reads an OpenPageBody and either rebuilds the current
 * page, opens a page (resetting, trimming or pushing onto the list), or pops back one step. After
 * each change to the list, updateCurrentPages refreshes the cached root and current pages. While a
 * dialog is open it is the page that getOpenedPage, saveScroll and clearScroll act on.
 * precreatePage builds an item the same way an open would but leaves the list alone, and
 * replaceTheLast can later swap such an item in on top.
 */
package com.cybetec.ui.stack;

import com.cybetec.model.data.Template;
import com.cybetec.ui.Environment;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Class defines the Main Engine stack.
 */
public class MainPageStack {

    /**
     * Ordered from root (first) to current (last); every change to it here is followed by
     * updateCurrentPages so the cached root and current pages stay in step.
     */
    private final LinkedList<MainPageStackItem> mStack = new LinkedList<MainPageStackItem>();
    /**
     * Cached first and last entries of mStack; both are null while the list is empty.
     */
    private MainPageStackItem mRootPage;
    private MainPageStackItem mCurrentPage;
    private Environment mEnv;
    private Template mModel;
    /**
     * Not part of mStack; set by either onDialogOpened overload and cleared by onDialogClosed, and
     * while set it takes precedence over mCurrentPage for scroll saving and getOpenedPage.
     */
    private MainPageStackItem mDialogPage;
    
    public MainPageStack(Environment env, Template model) {
        mEnv = env;
        mModel = model;
    }
    
    public MainPageStackItem getRootPage() {
        return mRootPage;
    }
    
    public int getRootPageId() {
        return mRootPage != null ? mRootPage.pageId : -1;
    }
    
    /**
     * Compares references, so it is also true when the stack is empty and both are null.
     */
    public boolean isRootPageOpened() {
        return mRootPage == mCurrentPage;
    }
    
    public MainPageStackItem getCurrentPage() {
        return mCurrentPage;
    }
    
    public int getCurrentPageId() {
        return mCurrentPage != null ? mCurrentPage.pageId : -1;
    }
    
    /**
     * Returns the entry just under the current one, e.g. for [A, B, C] it returns B's id; with
     * fewer than two entries it returns -1.
     */
    public int getPenultPageId() {
        int size = mStack.size();
        return size > 1 ? mStack.get(size - 2).pageId : -1;
    }
    
    public boolean isElementLinkToPageOfStack(int pageId, String article) {
        // With a dialog open the search starts at the current page, because the dialog is the
        // displayed page; otherwise the current page itself is skipped. On an empty stack i starts
        // negative and the loop does not run.
        int i = mDialogPage != null ? mStack.size() - 1 : mStack.size() - 2;
        for (; i >= 0; --i) {
            MainPageStackItem item = mStack.get(i);
            if (item.isElementLinkToThisPage(pageId, article)) {
                return true;
            }
            
            // The first entry with the same pageId that does not accept the link ends the search,
            // so deeper duplicates of that page are not consulted.
            if (item.pageId == pageId) {
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Replaces any earlier dialog item without touching mStack; article and collection are copied
     * only when the body's update flags are set.
     */
    public MainPageStackItem onDialogOpened(OpenPageBody model) {
        mDialogPage = new MainPageStackItem(model.page, mEnv, mModel);
        if (model.updateArticle) {
            mDialogPage.article = model.baseArticle;
        }
        if (model.updateCollection) {
            mDialogPage.collection = model.baseCollection;
        }
        
        return mDialogPage;
    }
    
    public void onDialogOpened(MainPageStackItem dialog) {
        mDialogPage = dialog;
    }
    
    public void onDialogClosed() {
        mDialogPage = null;
    }
    
    public int getDialogPageId() {
        return mDialogPage != null ? mDialogPage.pageId : -1;
    }

    public String getDialogPageArticle() {
        return mDialogPage != null ? mDialogPage.article : null;
    }
    
    /**
     * A non-null article overrides model.baseArticle before any branch runs, so new items pick it
     * up through baseArticle. Returns the current page after the change, which can be null if the
     * stack is empty.
     */
    public MainPageStackItem processNormalPage(OpenPageBody model, boolean backKey, String article) {
        if (article != null) {
            model.baseArticle = article;
        }
        
        MainPageStackItem found = null;
        // RECREATE expects a current page; it rebuilds only when the environment group or
        // orientation changed since the item last called updateEnv.
        if (model.type == OpenPageBody.RECREATE) {
            if (article != null) {
                mCurrentPage.article = article;
            }
            if (mCurrentPage.isChanged()) {
                mCurrentPage.page = model.page;
                mCurrentPage.updateEnv();
                mCurrentPage.buildPopPages(null);
            }
        }
        else if (model.type == OpenPageBody.OPEN) {
            // magazine page
            if (model.page.m.type == 0) {
                // A type 0 page resets the history: it becomes the only entry, hence both root and
                // current, and its pop pages are built with no predecessor.
                mStack.clear();
                MainPageStackItem added = new MainPageStackItem(model.page, mEnv, mModel);
                added.article = model.baseArticle;
                added.collection = model.baseCollection;
                added.isScrollCollection = model.isScrollCollection;
                added.buildPopPages(null);
                mStack.add(added);
                updateCurrentPages();
            }
            else {
                // The top entry before this open; getLast throws on an empty list, which leaves
                // prevPage null.
                MainPageStackItem prevPage = null;
                try {
                    prevPage = mStack.getLast();
                } catch (NoSuchElementException e) {
                    
                }
                
                // No break, so when the id appears several times the entry nearest the top wins.
                for (MainPageStackItem item : mStack) {
                    if (item.pageId == model.pageId) {
                        found = item;
                    }
                }
                
                // With clearStack and an existing entry, entries are popped until that entry is
                // current and nothing new is pushed. Example: [A, B, C, D] with found B pops D,
                // then C, leaving [A, B].
                if (model.clearStack && found != null) {
                    while (mCurrentPage != found) {
                        mStack.remove(mStack.size() - 1);
                        updateCurrentPages();
                    }
                } else {
                
                    MainPageStackItem newItem = new MainPageStackItem(model.page, mEnv, mModel);
    
                    if (model.updateArticle) {
                        newItem.article = model.baseArticle;
                    }
                    if (model.updateCollection) {
                        newItem.collection = model.baseCollection;
                        newItem.isScrollCollection = model.isScrollCollection;
                    }
                    // Passing the old top lets visible stay-open pop pages of that page carry over
                    // onto the new one.
                    newItem.buildPopPages(prevPage);
                    
                    if (prevPage != null) {
                        // The scroll collection is taken from the previous page: its own type when
                        // the body asks to copy it, else favorites if that page has them, else
                        // search.
                        if (model.copyScrollCollectionItems) {
                            newItem.setScrollCollectionItems(prevPage.scrollCollectionType);
                        } else if (prevPage.page.m.hasFavorites) {
                            newItem.setScrollCollectionItems(MainPageStackItem.FAVORITES);
                        } else if (prevPage.page.m.hasSearch) {
                            newItem.setScrollCollectionItems(MainPageStackItem.SEARCH);
                        }
                    }
                
                    // A page sharing the root's menu panel (other than -1) clears the history, so
                    // the new item becomes the sole entry and the new root.
                    if (mRootPage != null && mRootPage.page.m.menuPanel != -1
                            && mRootPage.page.m.menuPanel == newItem.page.m.menuPanel) {
                        // Back to menu page, clear stack
                        mStack.clear();
                    } else {
                        if (found != null) {
                            // An older entry for the same page is removed before pushing, except
                            // on a back-key open whose match is the old top and is not marked
                            // forceSibling; then the old entry stays under the new one.
                            if (!backKey || found != prevPage || found.page.m.forceSibling) {
                                mStack.remove(found);
                            }
                        }
                    }
                    
                    mStack.add(newItem);
                    
                    updateCurrentPages();
                }
            }
        }
        else {
            // Any type other than OPEN or RECREATE pops one entry, but only while more than one
            // remains, so the root is never popped.
            if (mStack.size() > 1) {
                mStack.remove(mStack.size() - 1);
                updateCurrentPages();
                
                // The revealed page is rebuilt if the environment changed meanwhile; otherwise
                // only its transient top pop pages are hidden.
                if (mCurrentPage.isChanged()) {
                    mCurrentPage.page = model.page;
                    mCurrentPage.updateEnv();
                    mCurrentPage.buildPopPages(null);
                }
                else {
                    mCurrentPage.closeTopPopPages();
                }
            }
        }
        
        return mCurrentPage;
    }
    
    /**
     * Requires a non-empty stack; the root is recomputed too, since a single-entry stack swaps its
     * root as well.
     */
    public void replaceTheLast(MainPageStackItem page) {
        mStack.remove(mStack.size() - 1);
        mStack.add(page);
        updateCurrentPages();
    }
    
    /**
     * Applies the same item setup as the OPEN branch but neither pushes nor updates root or
     * current. For a type 0 page the article and collection are copied without checking the update
     * flags.
     */
    public MainPageStackItem precreatePage(OpenPageBody model) {
        MainPageStackItem newItem = new MainPageStackItem(model.page, mEnv, mModel);
        // magazine page
        if (model.page.m.type == 0) {
            newItem.article = model.baseArticle;
            newItem.collection = model.baseCollection;
            newItem.isScrollCollection = model.isScrollCollection;
            newItem.buildPopPages(null);
        } else {
            MainPageStackItem prevPage = null;
            try {
                prevPage = mStack.getLast();
            } catch (NoSuchElementException e) {

            }

            if (model.updateArticle) {
                newItem.article = model.baseArticle;
            }
            if (model.updateCollection) {
                newItem.collection = model.baseCollection;
                newItem.isScrollCollection = model.isScrollCollection;
            }
            newItem.buildPopPages(prevPage);

            if (prevPage != null) {
                if (model.copyScrollCollectionItems) {
                    newItem.setScrollCollectionItems(prevPage.scrollCollectionType);
                } else if (prevPage.page.m.hasFavorites) {
                    newItem.setScrollCollectionItems(MainPageStackItem.FAVORITES);
                } else if (prevPage.page.m.hasSearch) {
                    newItem.setScrollCollectionItems(MainPageStackItem.SEARCH);
                }
            }
        }
        return newItem;
    }
    
    /**
     * getFirst throws NoSuchElementException on an empty list, which resets both cached pages to
     * null.
     */
    private void updateCurrentPages() {
        try {
            mRootPage = mStack.getFirst();
            mCurrentPage = mStack.getLast();
        } catch (NoSuchElementException e) {
            mCurrentPage = null;
            mRootPage = null;
        }
    }
    
    public MainPageStackItem getOpenedPage() {
        return mDialogPage != null ? mDialogPage : mCurrentPage;
    }
    
    public int getOpenedPageId() {
        // Returns -1 when neither a dialog nor a current page exists.
        MainPageStackItem page = getOpenedPage();
        return page != null ? page.pageId : -1;
    }

    public void saveScroll(int pageId, int x, String group, int y) {
        // Saves without an article.
        saveScroll(pageId, x, group, y, null);
    }
    
    public void saveScroll(int pageId, int x, String group, int y, String article) {
        ScrollPosition scroll = ScrollPosition.create(y, article);
        // With a dialog open, pageId is ignored and the scroll is stored on the dialog itself;
        // otherwise the current page routes it to itself or to its pop page with that id.
        if (mDialogPage != null) {
            mDialogPage.saveScroll(x, group, scroll);
        } else if (mCurrentPage != null) {
            mCurrentPage.saveScroll(pageId, x, group, scroll);
        }
    }
    
    public void clearScroll() {
        if (mDialogPage != null) {
            mDialogPage.clearScroll();
        } else if (mCurrentPage != null) {
            mCurrentPage.clearScroll();
        }
    }
    
    /**
     * True for the current page or its visible pop pages, or the dialog and its visible pop pages.
     */
    public boolean isPagePresented(int id) {
        return (mCurrentPage != null && mCurrentPage.isPagePresented(id))
                || (mDialogPage != null && mDialogPage.isPagePresented(id));
    }
    
    public boolean hasPageInStack(int id) {
        for (MainPageStackItem item : mStack) {
            if (item.pageId == id) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Collection of the page under the current one; null with fewer than two entries.
     */
    public String getLastPageCollection() {
        int size = mStack.size();
        return size > 1 ? mStack.get(size - 2).page.m.collection : null;
    }
    
    /**
     * Joins the collections of every entry except the current one, root first, with "_". Example:
     * collections "x", "y", "z" for [A, B, C] give "x_y"; fewer than two entries give null.
     */
    public String getPagesCollectionStack() {
        int size = mStack.size();
        if (size > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < size - 1; ++i) {
                if (i > 0) {
                    sb.append("_");
                }
                sb.append(mStack.get(i).page.m.collection);
            }
            return sb.toString();
        }
        
        return null;
    }

}
