package com.cybetec.calc;

import android.graphics.Rect;

import com.cybetec.calc.node.PageUITree;
import com.cybetec.calc.page.PageBuilder;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Page;
import com.cybetec.ui.Environment;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates a page to show, on a background thread: builds copies of the main page and of its
 * pop pages from the template (PageBuilder), places them on the screen and turns them into node
 * trees (PageUITree). The containers then take main, pops, pageRect and resultData.
 */
public class CalcPage {

	public final MainPageStackItem mainStackItem;
	public final CalcPageResultData resultData = new CalcPageResultData();
	/** Node tree of the main page. */
	public PageUITree main;
	/** Node trees of the pop pages, stack by stack in the order of MainPageStackItem.TYPES. */
	public final List<PageUITree> pops = new ArrayList<PageUITree>();
	/** Where a dialog stands on the screen; null for other pages. */
	public Rect pageRect;
	/** Id of the magazine page (type 0) shown, or -1. */
	public int magPageId = -1;
	/** Text scale of the main page, 1.0 for 100%. */
	public float textZoom = 1.0f;
	/** Set when a web view was put on one of the pages. */
	public boolean hasWebView;

	private final Environment mEnv;
	private final boolean mRefresh;
	private String mHtmlLink;

	public CalcPage(MainPageStackItem stackItem) {
		this(stackItem, false);
	}

	/**
	 * refresh: the page shown is calculated again in place (a recreate) rather than opened.
	 */
	public CalcPage(MainPageStackItem stackItem, boolean refresh) {
		mainStackItem = stackItem;
		mRefresh = refresh;
		mEnv = Environment.getInstance();
	}

	public boolean isRefresh() {
		return mRefresh;
	}

	/**
	 * The address that the web articles of the page show (the internet page opened for a link).
	 */
	public void setHtmlLink(String link) {
		mHtmlLink = link;
	}

	/**
	 * Builds a normal page (type 0 or 1) on the whole screen, its pop pages and its sibling pages.
	 */
	public void calcNormalPage() {
		Page page = prepare(mainStackItem.page, mHtmlLink);
		if (page.m.type == 0) {
			magPageId = page.m.id;
		}
		page.b.left = 0;
		page.b.top = 0;
		page.b.width = mEnv.width;
		page.b.height = mEnv.height;
		textZoom = mEnv.getTextZoom(page.m.id);
		new PageBuilder(this, page, mainStackItem);

		// pop pages of every stack, shown or not
		List<Page> popPages = new ArrayList<Page>();
		List<StackItem> popItems = new ArrayList<StackItem>();
		for (int type : MainPageStackItem.TYPES) {
			List<StackItem> stack = mainStackItem.getPopStack(type, false);
			if (stack == null) {
				continue;
			}
			for (StackItem item : stack) {
				Page popPage = prepare(item.page, null);
				setSize(popPage);
				new PageBuilder(this, popPage, item);
				// placed after the build, which may change the height
				placePopPage(popPage);
				popPages.add(popPage);
				popItems.add(item);
			}
		}

		// the menu panel items are known once every page is built
		resultData.siblingPages = new SiblingPages(page.model, mainStackItem);

		// pop trees first: the main tree adds the drag nodes of their pages
		for (int i = 0; i < popPages.size(); i++) {
			PageUITree tree = new PageUITree(this, popPages.get(i), popItems.get(i));
			tree.startProcess();
			pops.add(tree);
		}
		main = new PageUITree(this, page, mainStackItem);
		main.startProcess();
		LogSystem.d(LogSystem.Tag.PAGE_BUILDER, "normal page " + page.m.id + " calculated with " + pops.size() + " pop pages");
	}

	/**
	 * Builds a dialog page (type 2), centred on the screen.
	 */
	public void calcDialogPage() {
		Page page = prepare(mainStackItem.page, mHtmlLink);
		setSize(page);
		calcDialogPosition(page);
		textZoom = mEnv.getTextZoom(page.m.id);
		new PageBuilder(this, page, mainStackItem);
		// a dialog pages to nowhere
		resultData.siblingPages = new SiblingPages();
		main = new PageUITree(this, page, mainStackItem);
		main.startProcess();
		LogSystem.d(LogSystem.Tag.PAGE_BUILDER, "dialog page " + page.m.id + " calculated at " + pageRect);
	}

	/**
	 * Centres the dialog on the screen at its built size (again after an automatic height). The
	 * page itself starts at 0,0 of its dialog view, which pageRect places.
	 */
	public void calcDialogPosition(Page page) {
		page.b.left = 0;
		page.b.top = 0;
		int left = (mEnv.width - page.b.width) / 2;
		int top = (mEnv.height - page.b.height) / 2;
		pageRect = new Rect(left, top, left + page.b.width, top + page.b.height);
	}

	/**
	 * A copy of the template page to build; with a link, its web articles show that address.
	 */
	private static Page prepare(Page page, String htmlLink) {
		Page copy = page.makeCopy();
		if (htmlLink != null) {
			setBrowserLink(copy.panel, htmlLink);
		}
		return copy;
	}

	private static void setBrowserLink(BasePanel<?, ?> element, String htmlLink) {
		// tag type 4 holds a web address
		if (element instanceof Article && ((Article) element).tagType == 4) {
			element.b.isBrowser = true;
			element.b.text = htmlLink;
		}
		for (BasePanel<?, ?> e : element.items) {
			setBrowserLink(e, htmlLink);
		}
	}

	/**
	 * The page's own size, the screen's where it has none or a larger one.
	 */
	private void setSize(Page page) {
		page.b.width = page.m.width > 0 ? Math.min(page.m.width, mEnv.width) : mEnv.width;
		page.b.height = page.m.height > 0 ? Math.min(page.m.height, mEnv.height) : mEnv.height;
	}

	/**
	 * A pop page stands at its edge of the screen: 3 top, 4 bottom, 5 left, 6 right, centred along
	 * that edge.
	 */
	private void placePopPage(Page page) {
		int centerLeft = (mEnv.width - page.b.width) / 2;
		int centerTop = (mEnv.height - page.b.height) / 2;
		switch (page.m.type) {
		case 3:
			page.b.left = centerLeft;
			page.b.top = 0;
			break;
		case 4:
			page.b.left = centerLeft;
			page.b.top = mEnv.height - page.b.height;
			break;
		case 5:
			page.b.left = 0;
			page.b.top = centerTop;
			break;
		default:
			page.b.left = mEnv.width - page.b.width;
			page.b.top = centerTop;
			break;
		}
	}
}
