package com.cybetec.ui.stack;

import android.text.TextUtils;
import android.util.SparseArray;

import com.cybetec.model.data.Page;

/**
 * An item on the stack of viewed pages represented by the stack fragment
 * 
 * 
 */
public class StackItem {

	/**
	 * Keyed by back level. Each level gets its own SaveScrollItem, created on first save through
	 * the public saveScroll.
	 */
	private SparseArray<SaveScrollItem> mSavedScrollPositions = new SparseArray<SaveScrollItem>();

	public int pageId;
	public String article;
	public String collection;

	public Page page;
	public boolean visible;

	public boolean fromUser;

	public PreBuild preBuild;

	public StackItem(Page page) {
		this.page = page;
		// The page id is copied once at construction; a null page throws here.
		pageId = page.m.id;
	}

	/**
	 * Retrieve the saved scroll position for a given level within the stack for a given article in the level.
	 * 
	 * @param level
	 *            back level.
	 * @param article
	 *            article.
	 * @return saved scroll position.
	 */
	public int getSavedScroll(int level, String article) {
		return getSavedScrollPosition(level, article).scroll;
	}

	/**
	 * Retrieve the complete saved scroll position for a given level within the stack for a given article in the level.
	 * 
	 * @param level
	 *            back level.
	 * @param article
	 *            article.
	 * @return saved scroll position.
	 */
	public ScrollPosition getSavedScrollPosition(int level, String article) {
		ScrollPosition position = getScrollPosition(level, article);
		return position == null ? ScrollPosition.DEFAULT : position;
	}

	/**
	 * Retrieve the complete saved scroll position for a given level within the stack for a given article in the level.
	 * Returns <code>null</code> if not scroll position stored for the level.
	 * 
	 * @param level
	 *            back level.
	 * @param article
	 *            article.
	 * @return saved scroll position.
	 */
	ScrollPosition getScrollPosition(int level, String article) {
		// Returns null when nothing was ever saved for this level, unlike getSavedScrollPosition,
		// which substitutes DEFAULT.
		SaveScrollItem item = mSavedScrollPositions.get(level, null);
		return item != null ? item.getScroll(article) : null;
	}

	/**
	 * Save the given scroll position within the stack for a given article.
	 * 
	 * @param level
	 *            back level.
	 * @param article
	 *            article.
	 * @param position
	 *            scroll position.
	 */
	public void saveScroll(int level, String article, ScrollPosition position) {
		SaveScrollItem item = mSavedScrollPositions.get(level, null);
		if (item == null) {
			item = new SaveScrollItem();
			mSavedScrollPositions.put(level, item);
		}
		item.saveScroll(article, position);
	}

	/**
	 * Unlike the public overload, this never creates a level, so a position for a level with
	 * nothing saved is dropped.
	 */
	protected void saveScroll(int level, ScrollPosition position) {
		SaveScrollItem item = mSavedScrollPositions.get(level, null);
		if (item != null)
			item.saveScroll(position);
	}

	/**
	 * Clear the scroll positions.
	 */
	public void clearScroll() {
		mSavedScrollPositions.clear();
	}

	/**
	 * An item also equals an OpenPageBody with the same page id, base article and base collection.
	 * TextUtils.equals treats two nulls as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof StackItem) {
			StackItem item = (StackItem) o;
			return pageId == item.pageId && TextUtils.equals(article, item.article)
					&& TextUtils.equals(collection, item.collection);
		} else if (o instanceof OpenPageBody) {
			OpenPageBody body = (OpenPageBody) o;
			return pageId == body.pageId && TextUtils.equals(article, body.baseArticle)
					&& TextUtils.equals(collection, body.baseCollection);
		}
		return false;
	}

	/**
	 * A non-null preBuild is the flag itself, so passing false discards its sibling and removal
	 * markers.
	 */
	public void setPreBuild(boolean prebuild) {
		preBuild = prebuild ? new PreBuild() : null;
	}

	public boolean isPreBuild() {
		return preBuild != null;
	}

	public class PreBuild {
		public boolean needUpdateSiblingPages;
		public boolean wereArticlesRemoved;
	}
}
