package com.cybetec.calc;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.Template;
import com.cybetec.ui.Environment;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages a normal page can be paged to, to its left and to its right, or the collection whose
 * next part must load before there is one. The right page is the next one when the template reads
 * left to right, the previous one otherwise.
 */
public class SiblingPages {

	/**
	 * Kinds of sibling a look-up takes, as bits (the event that asks for it gives them): the next
	 * article of the article's own collection, the next menu item or magazine page, the next
	 * article of the page's collection (loading its parts), the next of the favourites or search
	 * results the page was opened from.
	 */
	public static final int BY_ARTICLE = 1;
	public static final int BY_PAGE = 2;
	public static final int BY_COLLECTION = 4;
	public static final int BY_SCROLL_ITEMS = 8;
	public static final int ALL = 15;

	/** One side: the page to open, or the collection to load first. */
	public static class DirectionSiblingPages {
		private OpenPageBody mPage;
		private String mCollectionToLoad;

		public OpenPageBody getPage() {
			return mPage;
		}

		public String getCollectionToLoad() {
			return mCollectionToLoad;
		}
	}

	/** Paging by drag (animations 0 and 7) instead of by fling; set by PageUITree. */
	public boolean scrollByDrag;

	private final DirectionSiblingPages mLeft;
	private final DirectionSiblingPages mRight;

	/** No siblings (a dialog). */
	public SiblingPages() {
		mLeft = new DirectionSiblingPages();
		mRight = new DirectionSiblingPages();
	}

	public SiblingPages(Template model, MainPageStackItem item) {
		DirectionSiblingPages next = getPage(model, item, 1, ALL);
		DirectionSiblingPages prev = getPage(model, item, 0, ALL);
		mRight = model.m.isLeftToRight ? next : prev;
		mLeft = model.m.isLeftToRight ? prev : next;
	}

	public OpenPageBody getLeftPage() {
		return mLeft.mPage;
	}

	public OpenPageBody getRightPage() {
		return mRight.mPage;
	}

	public String getLeftCollectionToLoad() {
		return mLeft.mCollectionToLoad;
	}

	public String getRightCollectionToLoad() {
		return mRight.mCollectionToLoad;
	}

	public boolean needLoadCollection() {
		return mLeft.mCollectionToLoad != null || mRight.mCollectionToLoad != null;
	}

	/** The sibling pages there are, left first, to build ahead. */
	public List<OpenPageBody> getAllPages() {
		List<OpenPageBody> pages = new ArrayList<OpenPageBody>();
		if (mLeft.mPage != null) {
			pages.add(mLeft.mPage);
		}
		if (mRight.mPage != null) {
			pages.add(mRight.mPage);
		}
		return pages;
	}

	/**
	 * The sibling of the page on one side (1 next, 0 previous) among the kinds given (bits above).
	 * A page listed in the menu panel pages through the menu; a page showing an article pages
	 * through the favourites or search results it came from, else its collection, else the
	 * article's own collection; a magazine page pages by page number. Dialogs and pop pages have
	 * none.
	 */
	public static DirectionSiblingPages getPage(Template model, MainPageStackItem item, int side, int kinds) {
		DirectionSiblingPages result = new DirectionSiblingPages();
		Page page = item.page;
		if (page == null || page.m.type > 1) {
			return result;
		}
		boolean next = side == 1;

		List<Article> menu = item.getMenuPanelItems();
		int index = menu != null ? indexOfMenuItem(menu, item) : -1;
		if (index != -1) {
			if ((kinds & BY_PAGE) != 0) {
				int i = next ? index + 1 : index - 1;
				if (i >= 0 && i < menu.size()) {
					Article article = menu.get(i);
					result.mPage = createBody(model, article.link, article.id, article.getFirstCollection(), next);
				}
			}
			return result;
		}

		if (item.article != null && (page.m.type == 1 || page.m.duplicateOnScroll)) {
			List<String> items = item.scrollCollectionItems;
			int position = items != null ? items.indexOf(item.article) : -1;
			if (position != -1) {
				if ((kinds & BY_SCROLL_ITEMS) != 0) {
					int i = next ? position + 1 : position - 1;
					if (i >= 0 && i < items.size()) {
						result.mPage = createBody(model, item.pageId, items.get(i), item.collection, next);
						result.mPage.copyScrollCollectionItems = true;
					}
				}
				return result;
			}
			if (item.isScrollCollection && item.collection != null && (kinds & BY_COLLECTION) != 0) {
				String id = next ? model.findNextArticle(item.article, item.collection, false)
						: model.findPrevArticle(item.article, item.collection, false);
				if ("".equals(id)) {
					if (model.getNextCollectionPart(item.collection) != 0 || model.getPrevCollectionPart(item.collection) != 0) {
						// a collection loaded by parts: the part beyond is not loaded yet
						result.mCollectionToLoad = item.collection;
						return result;
					}
					// a collection loaded whole ends here
					id = next ? model.findNextReadyArticleInCollection(item.article, item.collection, false)
							: model.findPrevReadyArticleInCollection(item.article, item.collection, false);
				}
				if (id != null) {
					result.mPage = createBody(model, item.pageId, id, item.collection, next);
				}
				return result;
			}
			if ((kinds & BY_ARTICLE) != 0) {
				String id = next ? model.findNextReadyArticle(item.article, false)
						: model.findPrevReadyArticle(item.article, false);
				if (id != null) {
					result.mPage = createBody(model, item.pageId, id, item.collection, next);
				}
			}
			return result;
		}

		if (page.m.type == 0 && (kinds & BY_PAGE) != 0) {
			int id = model.findMagazinePageByNumber(page.m.number + (next ? 1 : -1), item.group, item.orientation);
			if (id != -1) {
				result.mPage = createBody(model, id, null, null, next);
			}
		}
		return result;
	}

	/**
	 * The article to open a page with, when the current page's menu panel links to that page and
	 * the open names no article: the menu item's, so the page knows its place in the menu.
	 */
	public static String checkOpenPage(Template model, MainPageStackItem current, OpenPageBody body) {
		if (body.type != OpenPageBody.OPEN || body.baseArticle != null) {
			return null;
		}
		List<Article> menu = current.getMenuPanelItems();
		if (menu == null) {
			return null;
		}
		for (Article article : menu) {
			if (article.link == body.pageId && article.id != null) {
				return article.id;
			}
		}
		return null;
	}

	/**
	 * A page is dual when it stands among sibling pages, with one to page to on one side or both
	 * (elements flagged so, such as paging arrows, show only then).
	 */
	public static boolean isDualPage(MainPageStackItem item) {
		Template model = item.page.model;
		DirectionSiblingPages next = getPage(model, item, 1, ALL);
		if (next.mPage != null || next.mCollectionToLoad != null) {
			return true;
		}
		DirectionSiblingPages prev = getPage(model, item, 0, ALL);
		return prev.mPage != null || prev.mCollectionToLoad != null;
	}

	private static int indexOfMenuItem(List<Article> menu, MainPageStackItem item) {
		for (int i = 0; i < menu.size(); i++) {
			Article article = menu.get(i);
			if (item.isElementLinkToThisPage(article.link, article.id)) {
				return i;
			}
		}
		return -1;
	}

	private static OpenPageBody createBody(Template model, int pageId, String article, String collection, boolean next) {
		OpenPageBody.Builder builder = OpenPageBody.newBuilder(pageId).setSlideDirection(next ? 1 : 0);
		if (article != null) {
			builder.updateArticle(article).updateCollection(collection);
		}
		OpenPageBody body = builder.build();
		// the page too, as an open sets it: a sibling built ahead is made from it
		body.setPage(model.findPageById(pageId, Environment.getInstance().group, Environment.getInstance().orientation));
		body.isSliding = true;
		// the template may turn paging by gesture off; commands still page
		body.disablePaging = model.m.disablePaging != 0;
		return body;
	}
}
