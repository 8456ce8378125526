/*
 * Carries one page navigation request to MainPageStack, which reads it in processNormalPage,
 * onDialogOpened and precreatePage. type chooses between opening, closing and rebuilding, and the
 * base article and collection are applied only when their update flags are set. Instances come
 * from Builder, which fills a single object and returns it from build. The fields stay public and
 * mutable, so consumers can change them afterwards, as processNormalPage does with baseArticle.
 */
package com.cybetec.ui.stack;

import com.cybetec.model.data.Page;
import com.cybetec.util.CompleteListener;

public class OpenPageBody {
    
    /**
     * Values for type; processNormalPage treats any value other than OPEN or RECREATE as a close.
     */
    public static final int OPEN = 0;
    public static final int CLOSE = 1;
    public static final int RECREATE = 2;
    
    public int pageId;
    /**
     * Not set by Builder; it is assigned through setPage or the field.
     */
    public Page page;
    public int type = OPEN;
    public String htmlLink;
    public boolean messageBox;
    public boolean showMessageAlways;
    public boolean isFirstPage;
    public boolean stayDialog;
    public MainPageStackItem stackItem;
    public boolean disablePaging;
    public boolean copyScrollCollectionItems;
    public boolean isInterstitial;
    public boolean isSliding;
    /**
     * Default true; only updateNonScrollCollection sets it to false.
     */
    public boolean isScrollCollection = true;

    /**
     * On non-type-0 opens these are applied only when the matching update flag is set; a type 0
     * open copies them regardless.
     */
    public String baseArticle;
    public String baseCollection;
    public boolean updateArticle;
    public boolean updateCollection;
    
    public int slideDirection = -1;
    /**
     * When the target page is already in the stack, it makes processNormalPage pop back to that
     * entry instead of pushing a new one.
     */
    public boolean clearStack;
    
    public boolean clearFields = true;
    public CompleteListener listener;
    
    public static Builder newBuilder(int pageId) {
        return new Builder(pageId);
    }
    
    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * Every setter changes the same instance, and build returns that instance, so calls made after
     * build still change the body already handed out.
     */
    public static class Builder {
        private OpenPageBody mInstance;
        
        public Builder(int pageId) {
            mInstance = new OpenPageBody(pageId);
        }
        
        /**
         * Sets the flag even for a null article, so the opened item's article is then set to null.
         */
        public Builder updateArticle(String article) {
            mInstance.baseArticle = article;
            mInstance.updateArticle = true;
            return this;
        }
        
        public Builder updateCollection(String collection) {
            mInstance.baseCollection = collection;
            mInstance.updateCollection = true;
            return this;
        }
        
        /**
         * Same as updateCollection but marks the collection as not a scroll collection.
         */
        public Builder updateNonScrollCollection(String collection) {
            mInstance.baseCollection = collection;
            mInstance.updateCollection = true;
            mInstance.isScrollCollection = false;
            return this;
        }

        public Builder setListener(CompleteListener l) {
            mInstance.listener = l;
            return this;
        }
        
        public Builder setSlideDirection(int newDirection) {
            mInstance.slideDirection = newDirection;
            return this;
        }
        
        public Builder setType(int type) {
            mInstance.type = type;
            return this;
        }
        
        public Builder setHtmlLink(String link) {
            mInstance.htmlLink = link;
            return this;
        }
        
        public Builder copyScrollCollectionItems() {
            mInstance.copyScrollCollectionItems = true;
            return this;
        }
        
        public Builder setInterstital() {
            mInstance.isInterstitial = true;
            return this;
        }
        
        public Builder setMessageBox(boolean showAlways) {
            mInstance.messageBox = true;
            mInstance.showMessageAlways = showAlways;
            return this;
        }
        
        public Builder setFirstPage() {
            mInstance.isFirstPage = true;
            return this;
        }
        
        public Builder setStackItem(MainPageStackItem item) {
            mInstance.stackItem = item;
            return this;
        }
        
        public Builder setClearFields(boolean value) {
            mInstance.clearFields = value;
            return this;
        }

        public Builder stayDialog(boolean flag) {
            mInstance.stayDialog = flag;
            return this;
        }

        public Builder clearStack() {
            mInstance.clearStack = true;
            return this;
        }

        public OpenPageBody build() {
            return mInstance;
        }
    }
    
    /**
     * Only reachable through Builder; page and the other fields start at their defaults.
     */
    private OpenPageBody(int pageId) {
        this.pageId = pageId;
    }
}
