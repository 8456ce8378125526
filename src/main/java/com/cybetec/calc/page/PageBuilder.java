/*
 * Lays out one page's tree of panels and articles for a stack item and records what the page still
 * needs loaded. The constructor calls buildMainPanel, which runs several passes in a fixed order.
 * preBuild prunes elements and registers data sources and text columns. resolveWidth and
 * resolveHeight size the tree. resolveDuplicates fills articles and clones template items from
 * those sources. layout positions children, and postBuild sets focus, indicators and the final
 * child order. mDataDuplicates and mTextColumns are filled by the early passes and consumed by the
 * later ones, so the passes cannot be reordered. Missing pictures, PDFs, ads, fetch requests and
 * collection parts are added to mCalcPage.resultData.
 */
package com.cybetec.calc.page;

import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.cybetec.NewManager;
import com.cybetec.billing.Billing;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.DynamicFocus;
import com.cybetec.calc.SiblingPages;
import com.cybetec.cart.CacheDataItem;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.type.FieldArticle;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldTag;
import com.cybetec.field.type.FieldTagComplex;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.CmdData;
import com.cybetec.model.LoadAd;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.Panel;
import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.HtmlFixedParser;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All work happens inside the constructor. No other member is public, so each instance builds one
 * page and its maps hold state only for that build.
 */
public class PageBuilder {

	/**
	 * Supplies mainStackItem, magPageId, textZoom and isRefresh, and receives everything the page
	 * still needs through its resultData lists.
	 */
	private final CalcPage mCalcPage;
	/**
	 * Template that owns the page, used for data lookup, page lookup, combobox state, favourites,
	 * search and hidden panels.
	 */
	private Template mModel;
	/**
	 * Article id of the stack item. preBuild uses it as the starting base id, resolveTagValue uses
	 * it when formatting fields, and scrollToArticle stops when it reaches it.
	 */
	private String mBaseArticle;
	private StackItem mStackItem;
	/**
	 * Record lists keyed by duplicateKey, such as "cart", "favourite", "search", "combo",
	 * "downloaded_media", a plugin key or a collection key. Each list is created once per build,
	 * and successive template copies draw successive records from it through getNextData.
	 */
	private final Map<String, DataDuplicatedItem> mDataDuplicates = new HashMap<String, DataDuplicatedItem>();
	/**
	 * Parsed HTML tag text, keyed by article id + "%" + tag id, so that each HTML tag value is
	 * parsed and list-checked only once per build.
	 */
	private final Map<String, CharSequence> mHtmlTexts = new HashMap<String, CharSequence>();	
	/**
	 * Text that is still left to show for each text-column key ("id%tagId").
	 * resolveDuplicatesArticle gives each article the part that fits its box and stores the
	 * remainder, so the next article or copy continues the same text.
	 */
	private final TextColumns mTextColumns = new TextColumns();
	/**
	 * Panels whose scrollType is 1 or 2, keyed by panel id. preBuild fills it and postBuild looks
	 * up link targets in it.
	 */
	private final SparseArray<Panel> mFixedPagePanels = new SparseArray<Panel>();
	/**
	 * Pictures already checked in this build, keyed by hash, so that each hash is queued for
	 * loading at most once and a small request can later be upgraded to a large one.
	 */
	private final Map<String, ScreenPicture> mCheckedImages = new HashMap<String, ScreenPicture>();
	/**
	 * Ids already handed to duplicated articles. checkNoDataArticle hides later articles with the
	 * same id when skipPresentedArticles is set.
	 */
	private final List<String> mPresentedArticles = new ArrayList<String>();

	/**
	 * Builds the page immediately. The stack item's article becomes the base id for elements that
	 * have no id of their own.
	 */
	public PageBuilder(CalcPage calcPage, Page page, StackItem stackItem) {
		mCalcPage = calcPage;
		mModel = page.model;
		mBaseArticle = stackItem.article;
		mStackItem = stackItem;
		// build elements
		buildMainPanel(page);
		
		// log built element tree
        LogSystem.d(LogSystem.Tag.PAGE_BUILDER, "page " + page.m.id + " -> " + page.b.width + "x" + page.b.height + "," + page.b.left + "," + page.b.top + ":");
		// Logs the finished tree after all passes, so the logged sizes and positions are the final
		// ones.
		dump(page.panel);
		// prepare page picture
		if (page.m.picture != null && page.b.screenPicture == null) {
			// The page picture is sized to the main panel, not to the page bounds, and is only
			// created when the page has none yet.
			page.b.screenPicture = new ScreenPicture(page.m.picture, page.panel.b.width, page.panel.b.height);
			checkPicture(page.b.screenPicture, true);
		}
		// Clears the per-build picture map. Load requests already queued stay in resultData.
		mCheckedImages.clear();
	}

	/**
	 * Writes one debug line per element, depth first, "P" for panels and "A" for articles with
	 * their text values. Any element that is not a Panel is cast to Article.
	 */
	private static void dump(BasePanel<?, ?> element) {
		String out;
		if (element instanceof Panel) {
			Panel panel = (Panel) element;
            out = "P " + panel.m.id + ", " + panel.b.baseArticleId + " -> " + panel.b.width + "x" + panel.b.height + "," + panel.b.left + "," + panel.b.top;
            LogSystem.d(LogSystem.Tag.PAGE_BUILDER, out);
		} else {
			Article article = (Article) element;
            out = "A " + article.id + " -> " + article.b.width + "x" + article.b.height + "," + article.b.left + "," + article.b.top;
			if (article.b.text != null)
				out += ", text: " + article.b.text;
			if (article.b.tagText != null)
				out += ", tagText: " + article.b.tagText;
            LogSystem.d(LogSystem.Tag.PAGE_BUILDER, out);
		}

		for (BasePanel<?, ?> e : element.items) {
			dump(e);
		}
	}
	
	/**
	 * Runs the whole pipeline for the page's root panel. Widths are resolved before heights
	 * because text heights are measured at the widths just set. Sizes are redone after duplication
	 * because cloned items change content.
	 */
	private void buildMainPanel(Page page) {
		Panel mainPanel = page.panel;
		if (mStackItem.collection != null)
			mainPanel.setBaseCollection(mStackItem.collection);
		// The root starts with data checking on and no duplicate ancestor, and mBaseArticle serves
		// as its inherited id.
		preBuild(mainPanel, true, false, mBaseArticle);
		// centered horizontally (alignment 7 or 6)
		if (mainPanel.align == 7 || mainPanel.align == 6) {
			// Alignment 7 or 6 centres the panel horizontally. For example, a page 1080 wide and a
			// model width of 800 give width 800 and left (1080-800)/2 = 140.
			mainPanel.b.width = Math.min(page.b.width, mainPanel.m.width);
			mainPanel.b.left = (page.b.width - mainPanel.b.width) / 2;
		} else {
			// Otherwise the panel fills the page width minus its left and right margins.
			mainPanel.b.width = page.b.width - mainPanel.m.margin.horizontal();
			mainPanel.b.left = mainPanel.m.margin.left;
		}
		// Child widths depend on this panel's width, so this call must follow the width assignment
		// above.
		resolveWidth(mainPanel);
		// centered vertically (alignment 7 or 5)
		if (mainPanel.align == 7
				|| mainPanel.align == 5) {
			// Alignment 7 or 5 centres vertically in the same way, capped at the page height.
			mainPanel.b.height = Math.min(page.b.height, mainPanel.m.height);
			mainPanel.b.top = (page.b.height - mainPanel.b.height) / 2;
		} else {
			mainPanel.b.height = page.b.height - mainPanel.m.margin.vertical();
			mainPanel.b.top = mainPanel.m.margin.top;
		}
		// Measures on makeCopy() of the text columns; only resolveDuplicatesArticle and
		// updateTextColumns write to mTextColumns directly.
		resolveHeight(mainPanel, mTextColumns.makeCopy());
		// Fills duplicated articles with records and clones paging templates. This changes text
		// and item counts, so the widths and heights below are recalculated.
		resolveDuplicates(mainPanel);
		// update widths after duplicate (text width can change)
		if (!mDataDuplicates.isEmpty() || !mTextColumns.isEmpty()) {
			// Texts swapped in during duplication can change auto widths, and
			// recalcHeightAfterDuplicating then adjusts auto heights from the cloned children.
			resolveWidth(mainPanel);
			recalcHeightAfterDuplicating(mainPanel);
		}
		// auto height
		if (page.m.heightType == 2) {
			// Height type 2 sizes the page to its content. For example, with a page height of 600
			// and content of 400 the page shrinks to 400. With content of 900 the panel becomes a
			// scrolling panel with overHeight 300.
			int height = getDataHeight(mainPanel, mTextColumns.makeCopy());
			if (height <= page.b.height) {
				page.b.height = height;
			} else {
				// Content taller than the page turns the root into panelType 2 with scrollType 0,
				// and the excess height is kept in overHeight.
				mainPanel.panelType = 2;
				mainPanel.scrollType = 0;
				mainPanel.b.overHeight = height - page.b.height;
			}
			// recalc dialog position
			if (page.m.type == 2)
				mCalcPage.calcDialogPosition(page);
			// Resets the root to the final page height and resolves child heights against it
			// again.
			mainPanel.b.height = page.b.height	- mainPanel.m.margin.vertical();
			resolveHeight(mainPanel, mTextColumns.makeCopy());
		}
		// Must run before layout so that floating children come last in every items list.
		putFloatingObjectsOnTheTop(mainPanel);
		// -1 tells layout that the root does not sit inside a paging parent, so
		// isPageElementVisible applies no position rules to it.
		layout(mainPanel, -1, false);
		// Focus, indicators and the final child order are computed last, once every element has
		// its position.
		postBuild(mainPanel, true);
	}

	/**
	 * Moves floating children to the end of each items list, depth first, and keeps their relative
	 * order. The list is only allocated when a floating child is found.
	 */
	private void putFloatingObjectsOnTheTop(BasePanel<?, ?> element) {
		List<BasePanel<?, ?>> list = null;
		for (BasePanel<?, ?> e : element.items) {
			if (e.isFloating()) {
				if (list == null)
					list = new ArrayList<BasePanel<?, ?>>();
				list.add(e);
			}
			putFloatingObjectsOnTheTop(e);
		}
		if (list != null) {
			element.items.removeAll(list);
			element.items.addAll(list);
		}			
	}
		
	/**
	 * Returns false when the element must be removed from its parent. Orientation 1 keeps it only
	 * if display bit 1 or 4 is set, and orientation 2 only if bit 2 or 8 is set; for example,
	 * display 6 is kept in both. checkData turns the no-data tests on, duplicateChecked marks a
	 * subtree that an ancestor will fill from a data source later, and baseArticleId is the id
	 * that id-less articles inherit.
	 */
	private boolean preBuild(BasePanel<?, ?> element, boolean checkData, boolean duplicateChecked, String baseArticleId) {
		// check if hidden by orientation
		if (mCalcPage.mainStackItem.orientation == 1 && (element.m.display & 1) <= 0 && (element.m.display & 4) <= 0)
			return false;
		else if (mCalcPage.mainStackItem.orientation == 2 && (element.m.display & 2) <= 0 && (element.m.display & 8) <= 0)
			return false;
		// visibility flag
		if (!checkVisibilityFlag(element))
			return false;
		
		// Panels and articles are handled separately. Both then recurse into their children with
		// the flags as changed here.
		if (element instanceof Panel) {
			// panel
			Panel panel = (Panel) element;
			// replace panel with link
			if (panel.panelType == 5) {
				// A link panel (type 5) is expanded once: its type and link are reset so that it
				// is not expanded again, and a copy of the linked page's root panel is attached as
				// its child.
				panel.panelType = 0;
				Page page = mModel.findPageById(panel.link, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
				panel.link = -1;
				if (page != null) {
					// The copy gets this panel's page and its article ids updated before the
					// children loop below visits it.
					Panel newPanel = (Panel) page.panel.makeCopy();
					newPanel.updatePage(panel.page);
					newPanel.parent = panel;
					panel.items.add(newPanel);
					// update all article ids from panel
					newPanel.updateArticleId();
				}
			}
			// Under a duplicate ancestor the base id is not stored here; replaceArticleId sets it
			// once the record is chosen.
			if (!duplicateChecked) {
				// save base article id to panel
				panel.b.baseArticleId = panel.getParentArticleId(baseArticleId);
			}
			// check if panel has visible data
			if (checkData && !isPanelVisible(panel))
				return false;
			// check replace panel data with article
			if (mCalcPage.mainStackItem.needReplaceArticleForPanel(panel.m.id)) {
				if (!duplicateChecked) {
					// The stack item may name a different article for this panel. Children take
					// the new id, but the panel's own baseArticleId is restored afterwards,
					// because replaceArticleId would otherwise overwrite it as well.
					String articleId = mCalcPage.mainStackItem.getArticleForReplacement(panel.m.id, panel.b.baseArticleId);
					if (articleId != null) {
						String saveArticleId = panel.b.baseArticleId;
						replaceArticleId(panel, panel.b.baseArticleId, articleId);
						panel.b.baseArticleId = saveArticleId;
					}
				} else
					checkData = false;
			}
			// check no data
			if (checkData && checkNoDataPanel(panel))
				return false;
			// update main page panel
			if (panel.isPageContainer() && panel.page.b.mainPanelPage == 0)
				panel.page.b.mainPanelPage = panel.m.id;
			// save fixed scroll panel
			if (panel.scrollType == 2
					|| panel.scrollType == 1)
				mFixedPagePanels.put(panel.m.id, panel);
		} else {
			// article
			Article article = (Article) element;
			// hide article for store
			if (article.m.articleType == 2 && article.m.command == Command.GO_TO_STORE)
				return false;
			// check empty article id
			if (article.id == null) {
				// Inheriting the base id counts as having a base id, except for collection and
				// replace-collection types 4, 5 and 10, which pick their ids from data later.
				article.id = baseArticleId;
				article.b.hasBaseId = article.dataType != 4 
						 && article.dataType != 5
						 && article.dataType != 10;
			}
			// plugin
			if (article.dataType == 1) {
				// A plugin article without a plugin is removed.
				if (article.m.plugIn == null)
					return false;
				// Data plugins become data sources: the first one in a subtree registers its
				// records, the subtree is then marked as duplicated, and data checks are skipped
				// until the records are assigned.
				if (article.m.plugIn.isDataPlugin()) {
					if (!duplicateChecked) {
						if (!addPluginDuplicateInfo(article))
							return false;
						duplicateChecked = true;
					}
					checkData = false;
				}
			}
			// collections
			else if (article.dataType == 4 || article.dataType == 5) {
				// Collections (types 4 and 5) register their article list once and defer data
				// checks to duplication.
				if (!duplicateChecked) {
					addCollectionDuplicateInfo(article);
					duplicateChecked = true;
				}
				checkData = false;
			}
			// subcollections
			else if (article.dataType == 3) {
				// Subcollections (type 3) need an id to find child articles. Without one the
				// article is removed.
				if (!duplicateChecked) {
					if (article.id == null)
						return false;
					addSubArticleDuplicateInfo(article);
					duplicateChecked = true;
				}
				checkData = false;
			}
			// page combobox
			else if (article.dataType == 2) {
				// On a combobox page the article shows every item of the combobox through the
				// shared "combo" list.
				if (article.page.b.isComboBox) {
					article.b.duplicateKey = "combo";
					int comboLevel = article.m.comboLevel;
					// comboLevel is read here but not used on this branch.
					List<Data> items = mModel.getComboBoxItems(article.id);
					mDataDuplicates.put(article.b.duplicateKey, new DataDuplicatedItem(items));
					checkData = false;
				} else {
					// get current combobox level
					Template.PageComboBox combobox = mModel.getPageComboBox(article.id);
					// On a normal page the combo button needs a combobox state, or the button is
					// removed.
					if (combobox == null)
						return false;
					// Buttons more than one level beyond the current level are hidden. With
					// currentLevel 1, levels 1 and 2 stay and level 3 is removed.
					int currentLevel = combobox.getCurrentLevel();
					// hide article as it is too high
					if (article.m.comboLevel > currentLevel + 1)
						return false;
					// save combo page parent article id
					if (article.m.comboLevel == 1)
						article.b.comboParentId = article.id;
					else
						article.b.comboParentId = mModel.getPageComboBoxValue(article.id, article.m.comboLevel - 1);
					// check if only one children
					if (article.b.comboParentId != null) {
						// comboParentId is cleared when the parent has one child or none.
						if (mModel.getChildArticles(article.b.comboParentId).size() <= 1)
							article.b.comboParentId = null;
					}
					// it is article on current next combo level - change id
					if (article.m.comboLevel == currentLevel + 1) {
						// The button for the next unchosen level has its id cleared. Ids in the
						// subtree that equal it, or that are null, become null too.
						replaceArticleId(article, article.id, null);
					} else {
						// combo button is not on current level - name it and save article id in value
						String value = mModel.getPageComboBoxValue(article.id, article.m.comboLevel);
						// Buttons on levels already chosen take the value selected at their level
						// as their id.
						replaceArticleId(article, article.id, value);
					}
					// Children of the combo button inherit its new id as their base.
					baseArticleId = article.id;
				}
			}
			// next ready article in collection
			else if (article.dataType == 11) {
				// Types 11 and 12 replace the id with the next or previous ready article of the
				// first collection, and remove the article when no such article exists.
				if (article.id == null)
					return false;
				article.resolveCollection(false);
				if (article.collections.size() == 0) 
					return false;
				String nextId = mModel.findNextReadyArticleInCollection(article.id, article.collections.get(0), true);
				replaceArticleId(article, article.id, nextId);
				if (article.id == null) 
					return false;
				// check article data
				if (checkData && checkNoDataArticle(article)) 
					return false;
			}
			// previous ready article in collection
			else if (article.dataType == 12) {
				if (article.id == null)
					return false;
				article.resolveCollection(false);
				if (article.collections.size() == 0) 
					return false;
				String prevId = mModel.findPrevReadyArticleInCollection(article.id, article.collections.get(0), true);
				// An empty result is turned into null, so the null check below removes the
				// article.
				if ("".equals(prevId))
					prevId = null; // reset article id if there is no previous ready article
				replaceArticleId(article, article.id, prevId);
				if (article.id == null) 
					return false;
				// check article data
				if (checkData && checkNoDataArticle(article)) 
					return false;
			}
			// media player id
			else if (article.dataType == 13) {
				// Type 13 takes the id of the media player's current item and is removed when
				// nothing is playing.
				String mediaId = MediaManager.getInstance().getPlayItemId();
				if (mediaId == null)
					return false;
				replaceArticleId(article, article.id, mediaId);
			}
			else if (article.dataType == 15) {
				// Type 15 skips the data check for itself and its children.
				checkData = false;
			}
			// article by beacon id
			else if (article.dataType == 16) {
				String activeBeaconId = GaiaApp.module().getBeaconsManager().getActiveBeacon();
				String beaconArticleId = mModel.getArticleIdByBaseId(activeBeaconId);
				// A beacon with no matching article gives an empty id rather than null, so the
				// article is kept.
				if (beaconArticleId == null)
					beaconArticleId = "";
				replaceArticleId(article, article.id, beaconArticleId);
			}
			else if (article.dataType == 6) {
				// All cart articles share one "cart" list that is built only once per build.
				// Record data and SKU are added in the same order, so the two lists stay aligned.
				article.b.duplicateKey = "cart";	
				
				if (!mDataDuplicates.containsKey(article.b.duplicateKey)) {
					// create cart duplicated item
					List<Data> items = new ArrayList<Data>();
					List<String> skus = new ArrayList<String>();
					Iterator<ProductDataItem> iterator = Cart.getInstance().getProducts().getItems().iterator();
					while (iterator.hasNext()) {
						ProductDataItem product = iterator.next();
						items.add(product.data);
						skus.add(product.sku);
					}
					mDataDuplicates.put(article.b.duplicateKey, new CartDataDuplicatedItem(items, skus));
				}
				checkData = false;
			} else if (article.dataType == 7) {
				// Type 7 takes the parent article's id and is removed when there is no parent.
				// Under a duplicate ancestor this happens later, in the four-argument
				// replaceArticleId.
				if (!duplicateChecked) {
					String parentId = mModel.getParentArticleId(article.id);
					replaceArticleId(article, article.id, parentId);
					if (article.id == null) 
						return false;
				}
			} else if (article.dataType == 8) {
				// Favourites, search (403 onwards) and downloads (443 onwards) each build one
				// shared list per build and mark the subtree as duplicated.
				article.b.duplicateKey = "favourite";	
				
				if (!mDataDuplicates.containsKey(article.b.duplicateKey)) {
					// create favourites duplicated item
					List<Data> items = new ArrayList<Data>();
					Iterator<? extends CacheDataItem> iterator = mModel.getFavorites().getItems().iterator();
					while (iterator.hasNext()) {
						Data data = iterator.next().data;
						items.add(data);
					}
					mDataDuplicates.put(article.b.duplicateKey, new DataDuplicatedItem(items));
				}
				duplicateChecked = true;	
				checkData = false;
			} else if (article.dataType == 9) {
				article.b.duplicateKey = "search";	
				
				if (!mDataDuplicates.containsKey(article.b.duplicateKey)) {
					// create search duplicated item
					List<Data> items = new ArrayList<Data>();
					// Search ids with no data in the model are left out of the list.
					Iterator<String> iterator = mModel.getSearch().iterator();
					while (iterator.hasNext()) {
						String id = iterator.next();
						Data data = mModel.getData(id);
						if(data!=null)
							items.add(data);
					}
					mDataDuplicates.put(article.b.duplicateKey, new DataDuplicatedItem(items));
				}
				duplicateChecked = true;	
				checkData = false;
			} else if (article.dataType == 10) {
				// Type 10 takes the id of the clicked article in a message box, or otherwise a
				// replacement id chosen from its resolved collections.
				if (!duplicateChecked) {
					String articleId;
					if (article.page.isMessageBox())
						articleId = Environment.getInstance().clickedArticleId;
					else {
						// resolve collection first
						article.resolveCollection(true);
						if (article.collections.size() == 0)
							return false;
						articleId = mModel.getReplaceCollectionArtId(article.collections);
					}
					replaceArticleId(article, article.id, articleId);
					if (article.id == null) 
						return false;
					// check article data
					if (checkData && checkNoDataArticle(article)) 
						return false;
				} else
					checkData = false;
			} else if (article.dataType == 14) {
				article.b.duplicateKey = "downloaded_media";
				if (!mDataDuplicates.containsKey(article.b.duplicateKey)) {
					// create downloads duplicated item
					List<Data> items = new ArrayList<Data>();
					Iterator<? extends CacheDataItem> iterator = MediaManager.getInstance().getDownloads().getItems().iterator();
					while (iterator.hasNext()) {
						Data data = iterator.next().data;
		  				items.add(data);
					}
					mDataDuplicates.put(article.b.duplicateKey, new DataDuplicatedItem(items));
				}
				duplicateChecked = true;	
				checkData = false;
			}
			// check if article can have no data
			if (article.b.isBrowser)
				checkData = false;
			// check article data
			if (checkData && checkNoDataArticle(article)) 
				return false;
			// resolve article values
			if (!duplicateChecked) {
				// Tag values are resolved now only outside duplicated subtrees. Inside them,
				// replaceArticleId with checkData true resolves them after a record is chosen.
				resolveTagValue(article);
				if (article.b.tagText != null)
					updateTextColumns(article);
			}
		}
		// build item list
		List<BasePanel<?, ?>> removeList = new ArrayList<BasePanel<?, ?>>();
		// Children are checked first and removed after the loop, so the list is never changed
		// while it is being iterated.
		for (BasePanel<?, ?> e : element.items) {
			if (!preBuild(e, checkData, duplicateChecked, baseArticleId)) 
				removeList.add(e);
		}
		// remove elements without data
		element.items.removeAll(removeList);
		return true;
	}
	
	/**
	 * Registers text columns for every article in a subtree. It is used after a duplicate received
	 * its record and tag texts.
	 */
	private void updateTextColumnsRecursive(BasePanel<?, ?> element) {
		if (element instanceof Article)
			updateTextColumns((Article) element);
		for (BasePanel<?, ?> e : element.items)
			updateTextColumnsRecursive(e);
	}
	
	/**
	 * Only text-column articles with tagType 0 or 5 take part. A key is registered once, so a
	 * later article with the same key continues from the remaining text instead of restarting it.
	 */
	private void updateTextColumns(Article article) {
		if (article.b.tagText != null && article.isTextColumn()) {
			if (article.tagType == 0 || article.tagType == 5) {	
				article.b.duplicateKey = article.id + "%" + article.m.tagId;
				if (!mTextColumns.has(article.b.duplicateKey))
					mTextColumns.update(article.b.duplicateKey, article.b.tagText);
			}
		}
	}

	/**
	 * Returns the panel an article links to, or null. Links count for linkTo 1 or 3, for indicator
	 * type 3 (which defaults to the page's main container) and for scroll and replace commands.
	 * The panel-scroll commands default to the article's own parent panel.
	 */
	private Panel resolvePanelLink(Article article) {
		boolean link = article.m.linkTo == 3 || article.m.linkTo == 1;
		if (article.m.indicatorType == 3) {
			// link to main page panel by default
			if (article.link == -1)
				article.link = article.page.b.mainPanelPage;
			link = true;
		}
		switch (article.m.command) {
			case SCROLL_PANEL_LEFT:
			case SCROLL_PANEL_RIGHT:
			case SCROLL_PANEL_DOWN:
			case SCROLL_PANEL_UP:
				if (article.link == -1)
					article.link = article.getParentPanel().m.id;
				link = true;
				break;
			case SCROLL_TO_PANEL:
			case PANEL_REPLACE_ARTICLE:
				link = true;
				break;
		}
		
		Panel panel = null;
		if (link && article.link != -1)
			panel = article.findPanelByLink();
		return panel;
	}

	/**
	 * Returns false to remove the element. It merges PDF page pairs, fills indicator counts, marks
	 * clicked articles (static focus) or attaches a DynamicFocus, collects menu items, narrows
	 * centred carousels, and finally moves the last visible stretched child to the end. A clicked
	 * article passes checkData false to its children.
	 */
	@SuppressWarnings("unchecked")
	private boolean postBuild(BasePanel<?, ?> element, boolean checkData) {
		if (element instanceof Article) {
			Article article = (Article) element;
			Panel panel = resolvePanelLink(article);
			
			// Two PDF pages side by side are merged into one wide article. The merge happens only
			// when exactly one other sibling with tagType 8 still has a picture; if there are two
			// or more, no merge takes place.
			if (article.tagType == 8 && article.b.screenPicture != null) {
				Article pdfArticle = null;
				for (BasePanel<?, ?> e : article.parent.items) {
					if (e != article && e instanceof Article) {
						Article a = (Article) e;
						if (a.tagType == 8 && a.b.screenPicture != null) {
							if (pdfArticle != null) {
								// undefined pdf articles
								pdfArticle = null;
								break;
							}
							pdfArticle = a;
						}
					}
				}
				// Only tops that are equal count as side by side. For example, with A at left 0
				// and B at left 300, both 300 wide, A becomes 600 wide with B's picture as its
				// focused picture.
				if (pdfArticle != null) {
					// check vertical left alignment
					if (pdfArticle.b.top == article.b.top) {
						article.b.width += pdfArticle.b.width;
						if (article.b.left < pdfArticle.b.left) {
							article.b.focusedScreenPicture = pdfArticle.b.screenPicture;
						} else {
							// When this article is on the right, it moves to the partner's left
							// and the pictures swap, so screenPicture is always the left page.
							article.b.left = pdfArticle.b.left;
							article.b.focusedScreenPicture = article.b.screenPicture;
							article.b.screenPicture = pdfArticle.b.screenPicture;
						}
						// disable second pdf article
						pdfArticle.b.screenPicture = null;
						// The partner loses its picture and width, so when postBuild reaches it
						// its screenPicture is null and it is not merged again.
						pdfArticle.b.width = 0;
					}
				}
			}
			
			if (article.m.articleType == 3) {
				// indicator
				switch (article.m.indicatorType) {
					case 0:
						// Indicator type 0 shows the magazine page number. For right-to-left
						// templates with style 0 it is mirrored: with 10 pages, position 3 becomes
						// 10-3+1 = 8.
						if (mCalcPage.magPageId != -1) {
							article.b.indicatorCount = mModel.getMagazinePagesCount(mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
							article.b.indicatorPosition = mModel.getMagazinePageNumber(mCalcPage.magPageId, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
							if (article.m.indicatorStyle == 0 && !mModel.m.isLeftToRight)
								article.b.indicatorPosition = article.b.indicatorCount - article.b.indicatorPosition + 1;
						}
						break;

					case 3:
						// Type 3 counts the items of the linked panel. If the first item is
						// right-aligned (align 3), the position is counted from the end: with 5
						// items and startScroll 2 it shows 4.
						if (panel != null) {
							article.b.indicatorPosition = 1;
							article.b.indicatorCount = panel.items.size();
							if (article.b.indicatorCount > 0) {
								if (panel.items.get(0).align == 3) {
									article.b.indicatorPosition = article.b.indicatorCount - panel.b.startScroll + 1;
								} else {
									article.b.indicatorPosition = panel.b.startScroll;
								}
							}
						}
						// hide indicator for a single item
						if (article.b.indicatorCount <= 1)
							return false;
						// Indicators with at most one item are removed.
						break;

					case 1: {
						if (mCalcPage.magPageId != -1) {
							String collection = element.b.baseCollection;
							// Type 1 is like type 0 but counts only pages in the element's base
							// collection.
							article.b.indicatorCount = mModel.getMagazinePagesCount(mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation, collection);
							article.b.indicatorPosition = mModel.getMagazinePageNumber(mCalcPage.magPageId, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation, collection);
							if (article.m.indicatorStyle == 0 && !mModel.m.isLeftToRight)
								article.b.indicatorPosition = article.b.indicatorCount - article.b.indicatorPosition + 1;
						}
						break;
					}
							
					case 4: {
						// Types 4 and 5 take the position and count from getArticlePosition with
						// false or true. Type 7 does the same as type 4, but only when the article
						// has an id.
						Pair<Integer, Integer> pair = mModel.getArticlePosition(article.id, false);
						article.b.indicatorPosition = pair.first;
						article.b.indicatorCount = pair.second;
						break;
					}
							
					case 5: {
						Pair<Integer, Integer> pair = mModel.getArticlePosition(article.id, true);
						article.b.indicatorPosition = pair.first;
						article.b.indicatorCount = pair.second;
						break;
					}
							
					case 7: {
						if (article.id != null) {
							Pair<Integer, Integer> pair = mModel.getArticlePosition(article.id, false);
							article.b.indicatorPosition = pair.first;
							article.b.indicatorCount = pair.second;
						}
						break;
					}
					
					default:
						break;
				}
			} else if (checkData) {
				final Command command;
				// A command parsed from CMD tag text replaces the model's command.
				if (article.b.cmdData != null && article.b.cmdData.command != null) {
					command = article.b.cmdData.command;
				} else {
					command = article.m.command;
				}
				// check link
				boolean clicked = false;
				boolean needToScroll = false;
				if (article.link != -1) {
					// Articles that link to this page or to a page in the stack are clicked and
					// scrolled into view.
					if (mCalcPage.mainStackItem.isElementLinkToThisPage(article.link, article.id) || Environment.getInstance().getPageStack().isElementLinkToPageOfStack(article.link, article.id)) {
						needToScroll = true;
						clicked = true;
					} else if (article.m.linkTo == 3 || article.m.command == Command.SCROLL_TO_PANEL) {
						// check link for panel of side flipper
						needToScroll = true;
						// For side-flipper links, a target panel that is not among this page's
						// fixed panels is looked for in the flipper of the template UI, but only
						// on pages of type 2. Without a flipper, no scrolling happens.
						Panel p = mFixedPagePanels.get(article.link, null);
						if (p == null && article.page.m.type == 2) {
							FlipperContainerView view = ContainerUtils.findFlipper(NewManager.getInstance().getTemplateUIContainer());
							if (view == null) {
								needToScroll = false;
							} else {
								article.b.linkedPanelArticle = view.getPanelArticle();
								article.b.linkToAnotherPage = true;
								// The flipper case is clicked when the flipper's current item
								// index equals the article's page number.
								clicked = view.getCurrentItemIndex() == article.m.pageNumber;
							}
						}
					} else if (article.m.linkTo == 1 && panel != null && article.id != null
							&& article.m.command != Command.SHOW_HIDE_PANEL && article.m.command != Command.SHOW_THEN_HIDE_PANEL
							&& article.m.command != Command.SHOW_PANEL && article.m.command != Command.HIDE_PANEL) {
						// A panel-replacement link is clicked when its id is the one currently
						// replacing the linked panel's data.
						String articleId = mCalcPage.mainStackItem.getArticleForReplacement(article.link, article.b.linkedPanelArticle);
						clicked = article.id.equals(articleId);
					}
				}
				
				// check if article is active
				switch (command) {
					// The commands below overwrite the link result. TOGGLE_GROUPS only ever sets
					// it to true.
					case SWITCH_PAGE_GROUP:
						clicked = article.m.pageNumber == mCalcPage.mainStackItem.group;
						break;
					case TOGGLE_GROUPS:
						if (mCalcPage.mainStackItem.group > 1)
							clicked = true;
						break;
					case SWITCH_BETWEEN_DAY_AND_NIGHT:
						clicked = article.m.pageNumber == Environment.getInstance().group;
						break;
					case SELECT_FONT:
						clicked = TextUtils.equals(article.getFirstCollection(), Preferences.getInstance().getFontName());
						break;
					case PLUGIN:
						if (article.m.plugIn != null && article.m.plugIn.isButtonFocused(article.id, article.m.plugInParameter)) {
							// A plugin may report a focused button and also ask for scrolling to
							// it.
							if (article.m.plugIn.scrollToFocused(article.id, mCalcPage.isRefresh()))
								needToScroll = true;
							clicked = true;
						}
						break;
					case SELECT_IN_COMBO:
						clicked = mModel.isPageComboBoxCurrentValue(article.page.b.comboboxLevel, article.id);
						break;
					default:
						break;
				}
				// The article is scrolled to by its centre, unless it has a SKU. Setting checkData
				// false makes descendants skip the focus checks.
				if (clicked) {
					if (needToScroll && article.b.sku == null)
						scrollToArticle(article,  article.b.width / 2,  article.b.height / 2);
					// data has linked url that is active right now
					article.updateStaticFocus(true);
					checkData = false;
				} else {
					// update dynamic focus
					DynamicFocus focus = null;
					switch (command) {
						case HEBREW:
							focus = new DynamicFocus(1, article);
							break;
						case MANAGE_PUSHES:
							focus = new DynamicFocus(2, article);
							break;
						case TOGGLE_FAVOURITES:
							focus = new DynamicFocus(0, article);
							break;
						case PDF_FIT_WIDTH:
							focus = new DynamicFocus(4, article);
							break;
						case PDF_FIT_PAGE:
							focus = new DynamicFocus(5, article);
							break;
						case SHOW_PANEL:
						case SHOW_HIDE_PANEL:
						case HIDE_PANEL:
							focus = new DynamicFocus(6, article);
							break;
						case PLAY_PAUSE:
						case PLAY_FOREGROUND:
						case PLAY_BACKGROUND:
						case PLAY_RESUME:
							focus = new DynamicFocus(7, article);
							break;
						case DOWNLOAD_MEDIA:
							focus = new DynamicFocus(8, article);
							break;
						case SELECT_ARTICLE:
							focus = new DynamicFocus(10, article);
							break;
						case TOGGLE_BOOKMARK:
							focus = new DynamicFocus(11, article);
							break;
						case SELECT_ANIMATION:
							focus = new DynamicFocus(12, article);
							break;
						case LOCAL_CURRENCY:
							focus = new DynamicFocus(15, article);
							break;
						default:
							break;
					}
					// check if page with link is visible
					if (focus == null && article.link != -1) {
						// Without a command focus, a link to a type 2 page gives focus type 3 and
						// a link to a pop page gives type 13.
						Page page = mModel.findPageById(article.link, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
						if (page != null) {
							if (page.m.type == 2)
								focus = new DynamicFocus(3, article);
							else if (page.isPopPage())
								focus = new DynamicFocus(13, article);
						}
					}
					// Checkbox and radio fields override any focus chosen above.
					if (article.isCheckBoxField())
						focus = new DynamicFocus(9, article);
					if (article.isRadioButtonField())
						focus = new DynamicFocus(14, article);
					if (focus != null) {
						// calc dynamic focus
						article.updateDynamicFocus(focus);
					}
				}
			}
		} else {
			// panel
			Panel panel = (Panel) element;
			// collect menu panel items
			if (panel.m.id == mCalcPage.mainStackItem.page.m.menuPanel) {
				// The articles of the menu panel that have links are handed to the stack item.
				List<Article> items = new ArrayList<Article>();
				for (BasePanel<?, ?> e : panel.items) {
					if (e instanceof Article && e.link != -1)
						items.add((Article) e);
				}
				mCalcPage.mainStackItem.setMenuPanelItems(items);			
			}
			// fix center carousel
			if (panel.scrollType == 5 || panel.scrollType == 11) {
				// Centred carousels (scrollType 5 or 11) are narrowed to their content. The last
				// item is not counted.
				int carouselWidth = 0, itemWidth = 0;
				for (BasePanel<?, ?> e : element.items) {
					itemWidth = e.b.width;
					itemWidth += e.m.margin.horizontal();
					carouselWidth += itemWidth;
				}
				// For example, three items of 100 with no margins give 300-100 = 200. In a
				// 500-wide panel, left grows by 150 and width becomes 200.
				carouselWidth -= itemWidth;
				if (carouselWidth < panel.b.width) {
					panel.b.left += (panel.b.width - carouselWidth) / 2;
					panel.b.width = carouselWidth;
				}
			}
		}
		// move last visible stretched item (alignment 4) to the end
		int stretchItemIndex = -1;
		for (int index = 0; index < element.items.size(); index++) {
			BasePanel<?, ?> e = element.items.get(index);
			// Removed children step the index back, so the next child is not skipped.
			if (!postBuild(e, checkData)) {
				element.items.remove(index--);
			} else {
				if (e.align == 4 && e.hasVisibilityFlag())
					stretchItemIndex = index; 
			}
		} 
		// Only the last visible child with align 4 found is moved to the end.
		if (stretchItemIndex != -1) {
			BasePanel<?, ?> stretchItem = element.items.get(stretchItemIndex);
			element.items.remove(stretchItemIndex);
			element.items.add(stretchItem);
		}
		return true;
	}
	
	/**
	 * Queues a picture for loading unless it is cached. A small picture is satisfied by a cached
	 * small or large copy, a large picture only by a large copy.
	 */
	private void checkPicture(ScreenPicture screenPicture, boolean focused) {
		boolean loading = true;
		String hash = screenPicture.picture.hash;
		// The first request for a hash decides what is queued. Later requests only matter when
		// they upgrade small to large.
		ScreenPicture checked = mCheckedImages.get(hash);
		if (checked == null) {
			if (screenPicture.isSmall) {
				if (NewManager.getInstance().findSmallPicture(hash) != null)
					loading = false;
				else if (NewManager.getInstance().findLargePicture(hash) != null)
					loading = false;
			} else {
				if (NewManager.getInstance().findLargePicture(hash) != null)
					loading = false;
			}
			if (loading) {
				LoadPicture loadPicture = new LoadPicture(hash, screenPicture.isSmall, focused);
				// add to list of absent images
				loadPicture.url = screenPicture.picture.url;
				mCalcPage.resultData.pictures.add(loadPicture);
			}
			// Recorded even when the picture is cached, so repeats of the hash skip the cache
			// lookups.
			mCheckedImages.put(hash, screenPicture);
		} else if (checked.isSmall && !screenPicture.isSmall) {
			// check if already inserted small image needs to be replaced with large one
			mCheckedImages.put(hash, screenPicture);
			// Upgrade from small to large: if no large copy is cached, a queued small request is
			// switched to large in place, or else a new large request is added.
			if (NewManager.getInstance().findLargePicture(hash) != null)
				loading = false;
			if (loading) {
				for (LoadPicture loadPicture : mCalcPage.resultData.pictures) {
					if (loadPicture.hash.equals(hash)) {
						loadPicture.isSmall = false;
						return;
					}
				}
				LoadPicture loadPicture = new LoadPicture(hash, screenPicture.isSmall, focused);
				// add to list of absent images
				loadPicture.url = screenPicture.picture.url;
				mCalcPage.resultData.pictures.add(loadPicture);
			}
		}
	}

	/**
	 * Queues a PDF hash when no file for it is found.
	 */
	private void checkPdf(String hash) {
		if (NewManager.getInstance().findPdfFile(hash) == null)
			mCalcPage.resultData.pdfFiles.add(hash);
	}
	
	/**
	 * Places element's children inside it and recurses. childPosition (0 first, 1 middle, 2 last,
	 * -1 none) and divAbsent come from a paging parent and drive isPageElementVisible. Docked
	 * children take space from the edges of rect, and children that are hidden still use their
	 * space before being removed.
	 */
	private void layout(BasePanel<?, ?> element, int childPosition, boolean divAbsent) {

		// tickerLeft and tickerRight add a full panel width of blank space before and after ticker
		// content.
		int width = 0, height = 0, tickerLeft = 0, tickerRight = 0;
		// findOverWidth marks scrolling panels whose children are simply placed at their margin
		// and padding, with no docking.
		boolean findOverWidth = false, pagingStyle = false, bigPage = false;
		Rect rect = null;
		if (element instanceof Article) {
			Article article = (Article) element;
			// Large-page indicators (indicatorStyle 2) use pictures at their own size instead of
			// pictures sized to the element.
			bigPage = article.m.articleType == 3 && article.m.indicatorStyle == 2;
			// article picture
			if (article.b.tagPicture != null) {
				// Tag pictures are created at the final layout size. For tagType 8 the hash is
				// checked as a PDF file, not as a picture.
				article.b.screenPicture = new ScreenPicture(article.b.tagPicture, element.b.width, element.b.height);
				if (article.tagType == 8)
					checkPdf(article.b.screenPicture.picture.hash);
				else
					checkPicture(article.b.screenPicture, false);
			}
			// A focused picture from the tag wins over the model's focused picture.
			if (article.b.tagFocusedPicture != null) {
				article.b.focusedScreenPicture = new ScreenPicture(article.b.tagFocusedPicture, element.b.width, element.b.height);
				checkPicture(article.b.focusedScreenPicture, false);
			} else if (article.m.focusedPicture != null) {
				if (bigPage)
					article.b.focusedScreenPicture = new ScreenPicture(article.m.focusedPicture);
				else
					article.b.focusedScreenPicture = new ScreenPicture(article.m.focusedPicture, element.b.width, element.b.height);
				checkPicture(article.b.focusedScreenPicture, true);
			}
			// CMD TEXT
			article.b.duplicateKey = null;
			// The duplicate key is no longer needed once duplication is over. CMD text is parsed
			// into cmdData, and OPEN_PAGE commands replace the article's id and link.
			if (article.b.isCmdTagText) {
				article.b.cmdData = CmdData.create(article.b.tagText.toString(), article.id);
				if (article.b.cmdData != null && article.b.cmdData.command == Command.OPEN_PAGE) {
					article.b.cmdData.convert(mModel, mCalcPage.mainStackItem.article);
					if (article.b.cmdData.articleId != null)
						article.id = article.b.cmdData.articleId;
					article.link = article.b.cmdData.link;
				}
			}
		} else {
			Panel panel = (Panel) element;
			// Page containers start at the saved scroll position, or at 1 when none is saved. The
			// position is one-based, as in scrollToArticle.
			findOverWidth = panel.scrollType > 0 && panel.panelType > 0;
			if (panel.isPageContainer()) {
				// update start scroll for panel from other page
				int startScroll = mStackItem.getSavedScroll(panel.m.id, panel.b.baseArticleId);
				panel.b.startScroll = startScroll > 0 ? startScroll : 1;
				pagingStyle = panel.m.pagingStyle > 0;
			} else if (panel.isCarousel()) {
				// A carousel whose first item is a magazine link starts after the current magazine
				// page number, or at 0 without a magazine page.
				boolean magazineIndicator;
				Article first = null;
				Object object = panel.items.isEmpty() ? null : panel.items.get(0);
				if (object instanceof Article)
					first = (Article) object;
				magazineIndicator = first != null && first.m.linkTo == 2;
				int startScroll;
				if (magazineIndicator) {
					// update magazine carousel position
					if (mCalcPage.magPageId != -1) {
						int position = mModel.getMagazinePageNumber(mCalcPage.magPageId, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
						startScroll = position + 1;
					} else
						startScroll = 0;
				} else {
					// update start scroll for panel from other page
					startScroll = mStackItem.getSavedScroll(panel.m.id, panel.b.baseArticleId);
					// No saved scroll (-1) starts the carousel at 0.
					if (startScroll == -1)
						startScroll = 0;
				}
				panel.b.startScroll = startScroll;
			}
		}

		// Element backgrounds are created only once, so pictures set earlier, such as a merged PDF
		// picture or the page picture, are kept.
		if (element.m.picture != null && element.b.screenPicture == null) {
			if (bigPage)
				element.b.screenPicture = new ScreenPicture(element.m.picture);
			else
				element.b.screenPicture = new ScreenPicture(element.m.picture,
						element.b.width, element.b.height);
			checkPicture(element.b.screenPicture, true);
		}
		// calculate duplicated panel widths and heights
		if (element instanceof Panel) {
			Panel panel = (Panel) element;
			// Panels that duplicate by size and are not horizontal may fit more columns of the
			// first item's width. For example, 2 items with w = 150 in a 700-wide panel grow to 4
			// columns, since 5*150 > 700, and each child is then 700/4 = 175 wide minus its
			// margins.
			if (panel.duplicateBySize()) {
				int panelCount = panel.items.size();
				if (!panel.isHorizontalPanel() && panel.items.size() > 0) {
					BasePanel<?, ?> el = panel.items.get(0);
					if (el.isHorizontal() && el.b.width > 0) {
						int w = el.b.width + el.m.margin.horizontal();
						while ((panelCount + 1) * w <= panel.b.width)
							panelCount++;
						// recalc element widths
						if (panelCount > 1) {
							w = panel.b.width / panelCount;
							for (BasePanel<?, ?> e : panel.items) {
								e.b.width = w - e.m.margin.horizontal();
								resolveWidth(e);
							}
						}
					}
				}
			}
		}
		// find overflow
		width = element.b.width;
		height = element.b.height;
		if (!findOverWidth) {
			if (element instanceof Panel) {
				Panel panel = (Panel) element;
				boolean counting = true;
				BasePanel<?, ?> child;
				List<BasePanel<?, ?>> removeList = new ArrayList<BasePanel<?, ?>>();
				int maxFloatingWidth = 0, maxFloatingHeight = 0;
				int leftTotal = 0, rightTotal = 0, middleTotal = 0;
				int topMaxWidth = 0;
				int topItemHeight = 0, bottomItemHeight = 0, middleMaxWidth = 0;
				for (BasePanel<?, ?> e : element.items) {
					child = e;
					if (counting) {
						int childWidth = child.b.width + child.m.margin.horizontal();
						int childHeight = child.b.height + child.m.margin.vertical();
						if (child.isFloating()) {
							maxFloatingWidth = Math.max(maxFloatingWidth, childWidth);
							maxFloatingHeight = Math.max(childHeight, maxFloatingHeight);
						} else {
							switch (child.align) {
								case 0:
									topItemHeight += childHeight;
									topMaxWidth = Math.max(topMaxWidth, childWidth);
									break;
								case 1:
									bottomItemHeight += childHeight;
									topMaxWidth = Math.max(topMaxWidth, childWidth);
									break;
								case 2:
									leftTotal += childWidth;
									// middleMaxWidth holds the tallest side child's height, not a
									// width.
									middleMaxWidth = Math.max(childHeight, middleMaxWidth);
									break;
								case 3:
									rightTotal += childWidth;
									middleMaxWidth = Math.max(childHeight, middleMaxWidth);
									break;
								case 4:
									middleTotal = Math.max(childWidth, middleTotal);
									middleMaxWidth = Math.max(childHeight, middleMaxWidth);
									break;
								default:
									break;
							}
							// In pre-build mode a vertical panel stops counting once its content
							// exceeds its height. The remaining children are removed, and the
							// stack item records that removal.
							if (mStackItem.isPreBuild() && panel.isVerticalPanel()) {
								int totalHeight = topItemHeight + bottomItemHeight + middleMaxWidth + panel.m.padding.vertical();
								if (totalHeight > panel.b.height) {
									counting = false;
								}
							}
						}
					} else {
						removeList.add(child);
					}
				}
				if (panel.items.removeAll(removeList)) {
					mStackItem.preBuild.wereArticlesRemoved = true;
				}
				int panelWidth = width;
				int panelHeight = height;
				// recalculated size
				width = Math.max(Math.max(topMaxWidth, maxFloatingWidth), leftTotal + rightTotal + middleTotal) + panel.m.padding.horizontal();
				if (panel.m.tickerScroll != null) {
					if (panel.m.tickerScroll.startDelay == 0) {
						tickerLeft = panel.b.width;
						width += tickerLeft;
					}
					if (panel.m.tickerScroll.endDelay == 0) {
						tickerRight = panel.b.width;
						width += tickerRight;
					}
				}
				height = Math.max(maxFloatingHeight, topItemHeight + bottomItemHeight + middleMaxWidth) + panel.m.padding.vertical();
				panel.b.overWidth = Math.max(width - panel.b.width, 0);
				panel.b.overHeight = Math.max(height - panel.b.height, 0);
				// Horizontal overflow starts at 0 when left-docked content is at least as wide as
				// right-docked content, and at the end otherwise. A saved position is clamped to
				// overWidth.
				if (panel.isHorizontalPanel() && panel.b.overWidth > 0) {
					panel.b.startScroll = leftTotal >= rightTotal ? 0 : panel.b.overWidth;
					int startScroll = mStackItem.getSavedScroll(panel.m.id, panel.b.baseArticleId);
					// check start position
					if (startScroll != -1)
						panel.b.startScroll = Math.min(startScroll, panel.b.overWidth);
					// The scroll rect uses the panel's visible height, so only the overflowing
					// direction is enlarged.
					height = panelHeight;
				} else if (panel.isVerticalPanel() && panel.b.overHeight > 0) {
					// The top panel of a big HTML page always starts at the top, and saved scroll
					// positions are ignored.
					if (panel.parent == null && panel.page.m.hasBigHTML) {
						// reset page scroll position for big html page
						panel.b.startScroll = 0;
					} else {
						int startScroll = mStackItem.getSavedScroll(panel.m.id, panel.b.baseArticleId);
						panel.b.startScroll = topItemHeight >= 0 ? 0 : panel.b.overHeight;
						// check start position
						if (startScroll != -1)
							panel.b.startScroll = Math.min(startScroll, panel.b.overHeight);
					}
					width = panelWidth;
				} else {
					width = panelWidth;
					height = panelHeight;
				}
			}
			// scroll
			rect = new Rect(0, 0, width, height);
		}

		// Edition buttons are checked before placement. Removed items are not counted, so the loop
		// does not increment i after a removal.
		int i = 0;
		while (i < element.items.size()) {
			BasePanel<?, ?> e = element.items.get(i);
			if (e instanceof Article) {
				Article a = (Article) e;
				// hide edition buttons that do not match template download state
				if (a.m.command == Command.OPEN_EDITION
						|| a.m.command == Command.ARCHIVE_EDITION
						|| a.m.command == Command.DOWNLOAD_EDITION		
						|| a.m.command == Command.OPEN_EPUB) {						
					a.checkOnTemplateUrl();
					// Buttons with neither a template URL nor an EPUB URL are removed.
					if (a.b.templateUrl == null && a.b.epubUrl == null) {
						element.items.remove(i);
						continue;
					}
					boolean downloaded, downloading;
					if (a.b.templateUrl != null) {
						downloaded = NewManager.getInstance().isTemplateDownloaded(a.b.templateUrl);
						downloading = NewManager.getInstance().isDownloadTemplateInProgress(a.b.templateUrl.url);
					} else {
						downloaded = NewManager.getInstance().isEpubDownloaded(a.b.epubUrl);
						downloading = NewManager.getInstance().isDownloadTemplateInProgress(a.b.epubUrl.url);
					}
				     // DOWNLOAD_EDITION stays only when the item is neither downloaded nor
				     // downloading. The other edition commands stay only when it is downloaded.
				     if (((downloaded || downloading) && a.m.command == Command.DOWNLOAD_EDITION)
				    	 || (!downloaded && a.m.command != Command.DOWNLOAD_EDITION)) {
						element.items.remove(i);
						continue;					
				     }
				}
			}
			i++;
		}
		
		// put elements to panel
		int alignCount = element.items.size();
		// Paging positions are assigned only by a parent that is not itself inside a paging
		// parent.
		pagingStyle = childPosition < 0 && pagingStyle;
		
		boolean topU = false, bottomU = false, rightU = false, leftU = false;
		List<BasePanel<?, ?>> hiddenList = new ArrayList<BasePanel<?, ?>>();
		for (i = 0; i < alignCount; i++) {
			BasePanel<?, ?> child = element.items.get(i);
			// The first child gets position 0, the last 2 and the others 1. A single child gets 0
			// with divAbsent set.
			if (pagingStyle) {	
				if (i == 0)
					childPosition = 0;
				else if (i == alignCount - 1) {
					childPosition = 2;
				} else {
					childPosition = 1;
				}
				
				if (alignCount == 1) 
					divAbsent = true;
				else
					divAbsent = false;
			}
			
			if (child instanceof Article) {
				Article article = (Article) child;
				// A tagType 4 article that wraps one editable text field (tagType 2 or 3) with
				// content loses its own text, so only the field's text is shown.
				if (article.tagType == 4 && child.items.size() == 1) {
					BasePanel<?, ?> subItem = child.items.get(0); 
					if (subItem instanceof Article) {
						Article subArticle = (Article) subItem;
						// hide text from article if it text field for edit
						if ((subArticle.tagType == 2 || subArticle.tagType == 3) && (subArticle.b.text != null || subArticle.b.tagText != null)) {
							article.tagType = 0;
							article.b.text = "";
							article.setTagText("");
						}
					}
				}
			}
			
			// Padding applies only until a child has docked to that side. After that, further
			// children on the same side get 0. Ticker space is added on the left and right.
			int paddingLeft = leftU ? 0 : element.m.padding.left + tickerLeft;
			int paddingTop = topU ? 0 : element.m.padding.top;
			int paddingRight = rightU ? 0 : element.m.padding.right + tickerRight;
			int paddingBottom = bottomU ? 0 : element.m.padding.bottom;
			
			// Hidden children still take their docked space from rect before being removed, so the
			// positions of their siblings stay the same.
			if (!isPageElementVisible(child, childPosition, divAbsent)) {
				if (!findOverWidth) {
					switch (child.align) {
						case 0:
							rect.top += child.b.height
									+ child.m.margin.vertical()	+ paddingTop;
							topU = true;
							break;
						case 1:
							rect.bottom -= child.b.height
									+ child.m.margin.vertical()
									+ paddingBottom;
							bottomU = true;
							break;
						case 2:
							rect.left += child.b.width
									+ child.m.margin.horizontal()
									+ paddingLeft;
							leftU = true;
							break;
						case 3:
							rect.right -= child.b.width
									+ child.m.margin.horizontal()
									+ paddingRight;
							rightU = true;
							break;
					}
				}
				// remove
				hiddenList.add(child);
				// Hidden children are neither placed nor laid out.
				continue;
			}
			
			// In scrolling panels every child starts at its margin and padding; the view scrolls
			// rather than docks.
			if (findOverWidth) {
				child.b.left = child.m.margin.left
						+ paddingLeft;
				child.b.top = child.m.margin.top
						+ paddingTop;
			} else {
				// alignType 3 is placed like floating
				switch (child.align) {
					// align 0 stacks down from rect.top. Floating children and alignType 3 are
					// pinned to the top-left corner without taking space.
					case 0:
						if (child.isFloating() || child.m.alignType == 3) {
							child.b.left = child.m.margin.left + element.m.padding.left;
							child.b.top = child.m.margin.top + element.m.padding.top;
							// For a child of the root panel, when the page is shifted above the
							// screen (negative top), the child is moved down by that amount.
							if (child.page.b.top < 0 && child.parent != null && child.parent.parent == null) {
								child.b.top -= child.page.b.top;
							}
						}
						else {
							child.b.left = child.m.margin.left
									+ paddingLeft;
							child.b.top = rect.top
									+ child.m.margin.top + paddingTop;
							rect.top += child.b.height
									+ child.m.margin.vertical()
									+ paddingTop;
							topU = true;
						}
						break;
					// align 1 stacks up from rect.bottom. Pinned children sit at the element's
					// bottom edge.
					case 1:
						if (child.isFloating() || child.m.alignType == 3) {
							child.b.left = child.m.margin.left + element.m.padding.left;
							child.b.top = element.b.height - child.b.height - child.m.margin.bottom - element.m.padding.bottom;
						} else {
							child.b.left = child.m.margin.left
									+ paddingLeft;
							child.b.top = rect.bottom
									- child.b.height
									- child.m.margin.bottom - paddingBottom;
							rect.bottom -= child.b.height
									+ child.m.margin.vertical()
									+ paddingBottom;
							bottomU = true;
						}
						break;
					// align 2 docks on the left at rect.top and moves rect.left right.
					case 2:
						if (child.isFloating() || child.m.alignType == 3) {
							child.b.left = child.m.margin.left + element.m.padding.left;
							child.b.top = child.m.margin.top + element.m.padding.top;
						} else {
							child.b.top = rect.top
									+ child.m.margin.top + paddingTop;
							child.b.left = rect.left
									+ child.m.margin.left + paddingLeft;
							rect.left += child.b.width
									+ child.m.margin.horizontal()
									+ paddingLeft;
							leftU = true;
						}
						break;
					// align 3 docks on the right. Pinned children sit at the element's right edge.
					case 3:
						if (child.isFloating() || child.m.alignType == 3) {
							child.b.left = element.b.width - child.b.width - child.m.margin.right - element.m.padding.right;
							child.b.top = child.m.margin.top + element.m.padding.top;
						} else {
							child.b.top = rect.top
									+ child.m.margin.top + paddingTop;
							child.b.left = rect.right
									- child.b.width  - child.m.margin.right - paddingRight;
							rect.right -= child.b.width
									+ child.m.margin.horizontal()
									+ paddingRight;
							rightU = true;
						}
						break;
					// align 4 fills what remains from the rect corner and marks every side as
					// used, so later siblings get no padding.
					case 4:
						child.b.left = rect.left + child.m.margin.left + paddingLeft;
						child.b.top = rect.top + child.m.margin.top + paddingTop;
						leftU = topU = rightU = bottomU = true;
						break;
					// align 5 centres vertically, 6 horizontally and 7 both, using the measured
					// width and height. For example, width 400 and a child 100 wide give left 150.
					case 5:
						child.b.left = child.m.margin.left + paddingLeft;
						child.b.top = (height - child.b.height) / 2;
						break;
					case 6:
						child.b.top = rect.top + child.m.margin.top + paddingTop;
						child.b.left = (width - child.b.width) / 2;
						break;
					case 7:
						child.b.top = (height - child.b.height) / 2;
						child.b.left = (width - child.b.width) / 2;
						break;
				}
			}
			// Children are laid out after they have been positioned, with the paging position that
			// was just given to them.
			layout(child, childPosition, divAbsent);
		}
		// Hidden children are removed only after the loop, so alignCount stays valid while it
		// runs.
		element.items.removeAll(hiddenList);
	}

	/**
	 * Uses visibility bits 1, 2 and 4 for the first, middle and last position under a paging
	 * parent. Regular visibility shows an element when its bit is set, inverted visibility when it
	 * is clear. For example, with visible=5 and regular visibility the first and last are shown
	 * and the middle is hidden. visible 0 is always shown, and values below 7 are hidden when
	 * divAbsent is set.
	 */
	private boolean isPageElementVisible(BasePanel<?, ?> element, int childPosition, boolean divAbsent) {
		if (element.m.visible == 0) {
			return true;
		} else if (element.m.visible < 7 && divAbsent) {
			return false;
		}
		
		switch(childPosition) {
			case -1:
				// Outside paging, a positive parentLink with visible below 7 marks the element as
				// tied to an external panel. The element is still shown.
				if (element.m.parentLink > 0 && element.m.visible < 7) {
					element.b.isLinkedToExternalPanel = true;
				}
				return true;
			case 0:
				if (element.m.regularVisibility) {
					return (element.m.visible & 1) > 0;
				} else {
					return((element.m.visible & 1) == 0);
				}
			case 1:
				if (element.m.regularVisibility) {
					return (element.m.visible & 2) > 0;
				} else {
					return((element.m.visible & 2) == 0);
				}
				
			case 2:
				if (element.m.regularVisibility) {
					return (element.m.visible & 4) > 0;
				} else {
					return((element.m.visible & 4) == 0);
				}
			default:
				return true;
		}
	}

	/**
	 * Returns true when the article should be hidden for lack of data. Articles without an id can
	 * only be hidden by the commercial and plugin checks.
	 */
	private boolean checkNoDataArticle(Article article) {
		if (!checkCommercialVisibilityFlag(article))
			return true;
		
		int inspectionTag;

		// plugin custom visibility
		if (article.m.command == Command.PLUGIN) {
			// Plugin buttons ask the plugin. A hidden button may still queue the plugin's fetch
			// request.
			if (article.m.plugIn == null)
				return true;
			
			GMPlugIn.CheckButtonResult result = article.m.plugIn.showActionButton(article.id, article.m.plugInParameter);
			if(!result.show) {
				if (result.fetchRequest != null)
					mCalcPage.resultData.addFetchRequest(result.fetchRequest);
				return true;
			}	
		}
		
		// check bounds if id is present
		if (article.id != null) {
			// check on content type
			if (article.m.contentType != -1) {
				// contentType is a bit mask indexed by the content id in tag 26 minus one. With
				// contentType 5 (bits 0 and 2), ids 1 and 3 are shown and id 2 is hidden. A
				// missing tag hides the article, a non-numeric one is ignored, and missing data
				// skips this test.
				Data data = mModel.getData(article.id);
				// hide articles without data if one of content type has limitations (by content id)
				if (data != null) {
					String contentId = data.getTagValue(26);
					if (contentId == null) {
						return true;
					} else {
						try {
							int id = Integer.parseInt(contentId);
							if (((article.m.contentType >> id - 1) & 1) == 0) {
								return true;
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				} 
			}
			// Ids already given to earlier duplicates are hidden when the article asks to skip
			// presented articles.
			if (article.m.skipPresentedArticles && mPresentedArticles.contains(article.id)) {
				return true;
			}
			if (article.m.skipCollections != null) {
				Data data = mModel.getData(article.id);
				if (data != null) {
					if (data.belongsToCollection(article.m.skipCollections))
						return true;	
				} 
			}
			
			// custom inspected tag
			if (article.m.inspectionTag != -1)
				inspectionTag = article.m.inspectionTag;
			else
				inspectionTag = article.m.tagId;
			
			// tag 97 is inspected by tag 5
			if (inspectionTag == 97)
				inspectionTag = 5;
			
			// Tag 29 never hides an article.
			if (inspectionTag == 29)
				return false;
				
			// Modes 5 and 6 look at the article's duplicate list: 5 hides when the list has data,
			// and 6 hides when it is empty or missing. The emptiness test can queue collection
			// downloads.
			if (article.m.hideNoData == 5 ||
				article.m.hideNoData == 6) {
				boolean favourite = false;
				if (article.b.duplicateKey != null && mDataDuplicates.containsKey(article.b.duplicateKey)) {
					DataDuplicatedItem item = mDataDuplicates.get(article.b.duplicateKey);
					if (item != null)
						favourite = !isDuplicatedDataEmpty(item);
				} 
				if (article.m.hideNoData != 5)
					favourite = !favourite;
				return favourite;
			} else if (article.m.hideNoData == 8 ||
						article.m.hideNoData == 7) { 
				// Modes 8 and 7 look at whether the record's SKU is in the cart: 8 hides when it
				// is, 7 when it is not, also when the data is missing or the SKU has an error.
				Data data = mModel.getData(article.id);
				boolean result = false;
				if (data != null) {
					Data.SkuResponse response = data.getSku();
					if (response.errorMessage == null)
						result = Cart.getInstance().hasProduct(response.value);
				}
				if (article.m.hideNoData != 8)
					result = !result;
				return result;
			} 
			else if (article.m.hideNoData == 9 ||
					 article.m.hideNoData == 10) { 
				// Modes 9 and 10: 9 hides geo-locked articles and 10 hides articles that are not
				// geo-locked.
				boolean result = mModel.isArticleGeoLocked(article.id);
				if (article.m.hideNoData != 9)
					result = !result;
				return result;
			} else if (inspectionTag != -1) {
				// Modes 0 and 4 depend on the portal's security: 0 hides secured data and 4 hides
				// unsecured data. Without secured data at all, mode 0 shows the article and mode 4
				// hides it.
				if (article.m.hideNoData == 0 || 
					article.m.hideNoData == 4) {
					if (Portal.getInstance().hasSecuredData()) {
						Data data = mModel.getData(article.id);
						boolean result = false;
						if (data != null)
							result = Portal.getInstance().isDataSecured(inspectionTag, data);
						if (article.m.hideNoData != 0)
							result = !result;
						return result;
					} else
						return article.m.hideNoData == 0 
								? false
								: true;		
				} else if (article.m.hideNoData == 3) {
					// Mode 3 hides the article when the tag is missing even if secured values are
					// counted. Mode 1 hides it when getTagValue returns null, and mode 2 hides it
					// when the tag has a value.
					Data data = mModel.getData(article.id);
					return !(data != null && data.getTagValueEvenIfSecured(inspectionTag) != null);
				} else if (article.m.hideNoData == 1) { 
					Data data = mModel.getData(article.id);
					return !(data != null && data.getTagValue(inspectionTag) != null);
				} else if (article.m.hideNoData == 2) {
					Data data = mModel.getData(article.id);
					return data == null || data.getTagValue(inspectionTag) == null 
							? false
							: true;	
				}
			}
		} 
		// Other modes, and articles without an inspected tag, are shown.
		return false;
	}

	/**
	 * Panel version of checkNoDataArticle, based on the panel's baseArticleId. Modes 5 and 6 never
	 * hide a panel. There is no tag-id fallback, and mode 3 skips the tag tests.
	 */
	private boolean checkNoDataPanel(Panel panel) {
		if (!checkCommercialVisibilityFlag(panel))
			return true;
		
		if (panel.m.hideNoData == 5 ||
			panel.m.hideNoData == 6)
			return false;
		
		// check bounds if id is present
		if (panel.b.baseArticleId != null) {
			// check on content type
			if (panel.m.contentType != -1) {
				// The same content-type bit mask as for articles. A non-numeric content id is
				// ignored silently.
				Data data = mModel.getData(panel.b.baseArticleId);
				// hide articles without data if one of content type has limitations (by content id)
				if (data != null) {
					String contentId = data.getTagValue(26);
					if (contentId == null) {
						return true;
					} else {
						try {
							int id = Integer.parseInt(contentId);
							if (((panel.m.contentType >> id - 1) & 1) == 0) {
								return true;
							}
						} catch (NumberFormatException e) {
						}
					}
				} 
			}
			
			if (panel.m.hideNoData == 8 ||
				panel.m.hideNoData == 7) { 
				Data data = mModel.getData(panel.b.baseArticleId);
				boolean result = false;
				if (data != null) {
					Data.SkuResponse response = data.getSku();
					if (response.errorMessage == null)
						result = Cart.getInstance().hasProduct(response.value);
				}
				if (panel.m.hideNoData != 8)
					result = !result;
				return result;
			} 
			else if (panel.m.hideNoData == 9 ||
			 		 panel.m.hideNoData == 10) { 
				boolean result = mModel.isArticleGeoLocked(panel.b.baseArticleId);
				if (panel.m.hideNoData != 9)
					result = !result;
				return result;
			} else if (panel.m.hideNoData != 3 && panel.m.inspectionTag != -1) {
				if (panel.m.hideNoData == 0 || 
					panel.m.hideNoData == 4) {
					if (Portal.getInstance().hasSecuredData()) {
						Data data = mModel.getData(panel.b.baseArticleId);
						boolean result = false;
						if (data != null)
							result = Portal.getInstance().isDataSecured(panel.m.inspectionTag, data);
						if (panel.m.hideNoData != 0)
							result = !result;
						return result;
					} else
						return panel.m.hideNoData == 0 
								? false
								: true;		
				} else {
					// For the remaining modes, mode 1 hides the panel when the inspected tag is
					// missing, and every other mode hides it when the tag has a value.
					Data data = mModel.getData(panel.b.baseArticleId);
					boolean result = false;
					if (data != null)
						result = data.getTagValue(panel.m.inspectionTag) != null;
					if (panel.m.hideNoData == 1)
						result = !result;
					return result;
				} 
			}
		} 
		return false;
	}
	

	/**
	 * Checks a subtree again after a duplicate received its record, and removes empty elements.
	 * Data-source articles (types 1, 3, 4 and 5) and their subtrees are skipped, because their own
	 * duplication fills them.
	 */
	private void checkNoDataItems(BasePanel<?, ?> element) {
		// build item list
		List<BasePanel<?, ?>> removeList = new ArrayList<BasePanel<?, ?>>();
		for (BasePanel<?, ?> e : element.items) {
			if (e instanceof Article && (((Article) e).dataType == 1
									|| ((Article) e).dataType == 3
									|| ((Article) e).dataType == 4
									|| ((Article) e).dataType == 5)) {
				continue;
			}
			boolean remove = false;
			if (e instanceof Article) {
				remove = checkNoDataArticle((Article) e);
			} else {
				// Panels are also removed when the template's hidden-panel state hides them.
				remove = checkNoDataPanel((Panel) e) || !isPanelVisible((Panel) e);
			}
			if (remove) {
				removeList.add(e);
			} else {
				// Only elements that are kept are descended into.
				checkNoDataItems(e);
			}
		}
		element.items.removeAll(removeList);
	}

	/**
	 * Panels with visible 0 are marked as dynamic show/hide panels when their resizeType is 0 or 2
	 * and their parent is not auto-height. Such panels are always kept; other panels are kept
	 * unless the template lists them as hidden.
	 */
	private boolean isPanelVisible(Panel panel) {
		if (panel.m.visible == 0) {
			panel.b.isDynamicShowHidePanel = (panel.m.resizeType == 0 || panel.m.resizeType == 2) 
					&& (panel.parent == null || panel.parent.m.resizeType != 1);
		}
		return panel.b.isDynamicShowHidePanel || !mModel.hiddenPanels.isHidden(panel.m.id, panel.b.baseArticleId, panel.b.baseCollection);
	}

	/**
	 * Returns false when the visibility flags hide the element. Bit 0x80 hides elements with
	 * regular visibility. Each condition bit set (search or favourites or downloads empty, portal
	 * or Facebook login, dual page, offline, published) counts, and if any set condition holds,
	 * regular elements are shown and inverted ones hidden. For example, visible=0x220 with regular
	 * visibility shows the element when the search is empty or the portal is logged in.
	 */
	private boolean checkVisibilityFlag(BasePanel element) {		
		// condition stays true while no visibility condition is set
		boolean condition = true;
		boolean visibility = false;
		
		// hide
		if ((element.m.visible & 0x80) > 0) 
			if ( element.m.regularVisibility)
				return false;
		
		// search
		if ((element.m.visible & 0x200) > 0) {	
			condition = false;
			if (mModel.getSearch().isEmpty())
				visibility = true;
		}

		// favorite
		if ((element.m.visible & 0x400) > 0) {
			condition = false;
			if (mModel.getFavorites().isEmpty())
				visibility = true;
		}

		// download
		if ((element.m.visible & 0x2000) > 0) {	
			condition = false;
			if (MediaManager.getInstance().getDownloads().isEmpty())
				visibility = true;
		}
		
		// portal
		if ((element.m.visible & 0x20) > 0) {
			condition = false;
			if (Portal.getInstance().isLogged())
				visibility = true;
		}
		
		// facebook
		if ((element.m.visible & 0x800) > 0) {
			condition = false;
			if (GaiaApp.module().isLoggedInFB())
				visibility = true;
		}
		
		// dualpage
		if ((element.m.visible & 0x1000) > 0 && mStackItem instanceof MainPageStackItem) {
			// The dual-page bit only counts on a main page stack item; elsewhere it is ignored.
			condition = false;
			if (SiblingPages.isDualPage((MainPageStackItem)mStackItem))
				visibility = true;
		}
		
		// offline
		if ((element.m.visible & 0x4000) > 0) {
			condition = false;
			if (!NewManager.getInstance().isNetworkAvailable())
				visibility = true;
		}
		
		// published
		if ((element.m.visible & 0x10000) > 0) {
			condition = false;
			if (!NewManager.getInstance().isDraftTemplate())
				visibility = true;
		}
		
		// With no condition bits set the element is always shown.
		if (condition) {
			return true;
		} else {
			if (visibility) {
				if (element.m.regularVisibility)
					return true;
			} else {
				if (!element.m.regularVisibility)
					return true;
			}
		}
		return false;
	}

	/**
	 * Elements with bit 0x8000 are shown only once their advert is known to be good. Until then
	 * they are hidden, and the ad load is queued at most once per equal LoadAd.
	 */
	private boolean checkCommercialVisibilityFlag(BasePanel element) {
		boolean commercial = (element.m.visible & 0x8000) > 0;
		if (commercial) {
			Article article = element.findCommercialArticle();
			if (article != null) {
				// Tag values must be resolved before the ad id can be read.
				resolveTagValue(article);
				String adId = article.getAdID();
				if (adId == null)
					return false;
				LoadAd loadAd = article.creteLoadAd(adId);
				String key = loadAd.getKey();
				if (NewManager.getInstance().isAdBad(key))
					return false;
				// An ad that is neither bad nor good is still loading. The element stays hidden
				// for this build.
				if (!NewManager.getInstance().isAdGood(key)) { // not finished
					if (!mCalcPage.resultData.ads.contains(loadAd)) 
						mCalcPage.resultData.ads.add(loadAd);
					return false;
				}
				// When the commercial article is another element, its own data checks must also
				// pass.
				if(article != element && checkNoDataArticle(article))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * First replaces field placeholders in the static text, then sets the tag text from the
	 * article's data. Replaced fields are removed from userFields, so later calls work on fewer
	 * fields.
	 */
	private void resolveTagValue(Article article) {
		// change fields with values if formatted (simple texts only) and remove resolved fields
		if (article.b.text != null && article.userFields != null) {
			String text = article.b.text.toString();
			List<FieldBase> removeList = new ArrayList<FieldBase>();
			String value;
			Data data = null;
			// Articles without an id or data replace their tag fields with empty strings.
			if (article.id != null)
				data = article.page.model.getData(article.id);
			
			for (FieldBase field: article.userFields) {
				FieldBase fieldBase = null;
				value = null;
				// Tag fields are not filled for type 15. Complex tag fields are filled only for
				// auto-width articles (widthType 2). Editable article fields are left in place.
				if (field instanceof FieldTag && article.dataType != 15) {
					fieldBase = field;
					if (data != null)
						value = ((FieldTag) field).getTagValue(data);
				} else if (field instanceof FieldArticle && !((FieldArticle) field).edit) {
					FieldArticle fieldArticle = (FieldArticle) field;
					value = fieldArticle.formatArticleValue(article, article.id);
					fieldBase = field;
				} else if (field instanceof FieldTagComplex && article.m.widthType == 2) {
					fieldBase = field;
					if (data != null)
						value = ((FieldTagComplex) field).getDataValue(data);
				}
				if (fieldBase != null) {
					// Every occurrence of the field name is replaced, with an empty string when no
					// value was found.
					text = text.replace(field.name, value != null ? value : "");
					removeList.add(field);
				}
			}
			if (article.m.fontStyle != null)
				text = StringUtils.applyTextReading(text, article.m.fontStyle).toString();
			article.b.text = HtmlFixedParser.fromHtml(text);
			
			article.userFields.removeAll(removeList);
		} 
		// The tag text is cleared first, so an article whose data lacks the tag ends up with no
		// tag text.
		article.setTagText(null);
		if (article.id != null && article.m.tagId != -1) { 
			Data data = mModel.getData(article.id);
			if (data != null) {
				// tag 98 replaces tag 5 in orientation 1
				String tagValue = null;
				// In orientation 1, tag 5 is read from tag 98 when that tag has a value.
				if (article.m.tagId == 5 && mCalcPage.mainStackItem.orientation == 1)
					tagValue = data.getTagValueEvenIfSecured(98);
				if (tagValue == null)
					tagValue = data.getTagValueEvenIfSecured(article.m.tagId);
				if (tagValue != null) {
					if ((article.m.articleType == 2 || article.m.articleType == 0 || article.m.articleType == 1)
							&& (article.tagType == 5 || article.tagType == 0)) {
						// Plain-text and HTML tags (tagType 0 or 5) of article types 0 to 2 have
						// their own fields formatted against the base article.
						tagValue = mModel.formatStringWithFields(tagValue, mBaseArticle, null, false);
					}
					// HTML tags are parsed once per "id%tagId" key. List spans are checked at the
					// article's width at the time of the first parse.
					if (article.tagType == 5 && article.m.articleType != 4 && article.m.articleType != 5) {
						String key = article.id + "%" + article.m.tagId;
						CharSequence htmlText = mHtmlTexts.get(key);
						if (htmlText == null) {
							// apply original punctuation
							final String updated;
							if (article.m.fontStyle != null)
								updated = StringUtils.applyTextReading(tagValue, article.m.fontStyle).toString();
							else
								updated = tagValue;
							htmlText = HtmlFixedParser.fromHtml(updated);
							TextFormatter.checkListSpans(htmlText, article.getTextPaint(mCalcPage.textZoom), article.b.width, article.m.lineSpacing);
							mHtmlTexts.put(key, htmlText);
						}
						article.setTagText(htmlText);
					} else
						article.setTagText(tagValue);
				}
				
				// Tag 97 keeps the current tag picture as the focused picture and takes the normal
				// picture from tag 5.
				if (article.m.tagId == 97) {
					article.b.tagFocusedPicture = article.b.tagPicture;
					tagValue = data.getTagValueEvenIfSecured(5);
					if (tagValue != null)
						article.b.tagPicture = Picture.create(tagValue);
				}
			}
		}
	}
	
	// calc size	
	private int getItemsHeight(BasePanel<?, ?> element, TextColumns textColumns) {
		// Sums the content height of element's children: align 0/1 heights add up, other
		// alignments keep the tallest, and floating children keep their own maximum. For example,
		// two top items of 50 and 30 with margins of 10 and one left item of 80 give 100+80 = 180.
		int floatingHeight = 0;
		int horizontalHeight = 0;
		int verticalHeight = 0;
		BasePanel<?, ?> element2;

		for (BasePanel<?, ?> e : element.items) {
			element2 = e;
			int height;
			if (element2.m.resizeType == 0
					|| element2.m.resizeType == 3) {
				// Fixed children (resizeType 0) use the model height and proportional children (3)
				// getProportionallyHeight. Text-column articles also take their share of the text,
				// so later measurements see only the rest.
				height = element2.m.resizeType == 0 ? element2.m.height : element2.getProportionallyHeight();
				if (element2 instanceof Article) {
					Article article = (Article) element2;
					if (article.b.tagText != null) {
						String key = article.id + "%" + article.m.tagId;
						if (textColumns.has(key)) {
							TextPaint textPaint = article.getTextPaint(mCalcPage.textZoom);
							Pair<CharSequence, CharSequence> visible = StringUtils.getVisibleText(textColumns.get(key),
									article.b.width, height, textPaint, article.m.lineSpacing);
							textColumns.update(key, visible.second);
						}
					}
				}
				// get data height for proportional resize
				getDataHeight(element2, textColumns);
			} else if (element2.m.resizeType == 1) {
				// Auto-height children are measured. A result of 0 leaves them out, margins
				// included.
				height = getDataHeight(element2, textColumns);
				if (height == 0)
					continue;	// skip empty height elements
			} else {
				// Other resize types count as height 1.
				height = 1;
			}
			height += element2.m.margin.vertical();
			if (element2.isFloating()) {
				floatingHeight = Math.max(floatingHeight, height);
			} else {
				if (element2.align == 0 || element2.align == 1)
					horizontalHeight += height;
				else
					verticalHeight = Math.max(verticalHeight, height);
			}
		}
		return Math.max(horizontalHeight + verticalHeight,	floatingHeight);
	}

	private int getDataHeight(BasePanel<?, ?> element, TextColumns textColumns) {
		// dataHeight keeps the element's own content height plus padding;
		// recalcHeightAfterDuplicating reads it later as a minimum.
		element.b.dataHeight = getElementDataHeight(element, textColumns) + element.m.padding.vertical();
		int dataHeight = getItemsHeight(element, textColumns) + element.m.padding.vertical();
		dataHeight = Math.max(element.b.dataHeight, dataHeight);
		// maxHeight -1 means no cap.
		if (element.m.maxHeight != -1) {
			dataHeight = Math.min(dataHeight, element.m.maxHeight);
		}
		return dataHeight;
	}
	
	/**
	 * Own content height of an article; panels have none. Ads use their size scaled by the
	 * dimension scale, and fixed-size types 3, 4, 6, 9 and 10 use the model height.
	 */
	private int getElementDataHeight(BasePanel<?, ?> element, TextColumns textColumns) {
		if (!(element instanceof Article))
			return 0;
		int result = 0;
		Article article = (Article) element;
		int scaledHeight;
		switch (article.m.articleType) {
		case 5:
			// ad
			result = (int) (article.resolveAdSize().getHeight() * Utils.sDimensionScale);
			break;
			
		case 0:
		case 1:
		case 2:
			int forcedHeight = 0;
			// Editable and other special tag types that have any text keep their model height.
			if ((article.b.tagText != null || article.b.text != null)
					&& (article.tagType == 3
							|| article.tagType == 2 
							|| article.tagType == 4
							|| article.tagType == 6
							|| article.tagType == 8)) {
				forcedHeight = article.m.height;
			}
			
			CharSequence text = null;
			// A text-column article measures only the text left for it under its key.
			if (article.b.tagText != null && (article.tagType == 0 || article.tagType == 5)) {
				text = article.b.tagText;
				String key = article.id + "%" + article.m.tagId;
				if (textColumns.has(key))
					text = textColumns.get(key);
			} 
			if (text == null)
				text = article.b.text;
			
			int textHeight = 0;
			if (text != null) {
				TextPaint textPaint = article.getTextPaint(mCalcPage.textZoom);
				int contentWidth = article.b.width;
				// Rotated text (90 or 270 degrees) is not measured; the model height is used.
				if (article.m.rotation == 90 || article.m.rotation == 270)
					// do not calc height for rotated text
					textHeight = article.m.height;
				else {
					textHeight = StringUtils.getTextHeight(text, contentWidth - article.m.padding.horizontal(), textPaint, article.m.lineSpacing);
				}
			}
			
			scaledHeight = 0;
			
			// A picture keeps its aspect ratio at the article's width. For example, 800x600 at
			// width 400 gives 300, or 533 when rotated.
			if (article.b.tagPicture != null && article.b.tagPicture.width > 0
					&& article.b.tagPicture.height > 0) {
				if (article.m.rotation == 90 || article.m.rotation == 270)
					scaledHeight = (int) (((float) article.b.tagPicture.width / article.b.tagPicture.height) * article.b.width); 
				else
					scaledHeight = (int) (((float) article.b.tagPicture.height / article.b.tagPicture.width) * article.b.width); 
			}
			
			// Without a forced height, the taller of text and picture wins.
			if (forcedHeight != 0)
				result = forcedHeight;
			else
				result = Math.max(textHeight, scaledHeight);
			break;

		case 3:
		case 4:
		case 6:
		case 9:
		case 10:
			result = article.m.height;
			break;	
		}

		return result;
	}
	
	/**
	 * Gives children widths from this element's width minus padding, depth first. leftWidth
	 * shrinks as docked children take space, so the child order decides who gets what remains.
	 */
	private void resolveWidth(BasePanel<?, ?> startElement) {
		int fullWidth = startElement.b.width - startElement.m.padding.horizontal();
		int leftWidth = fullWidth;
		// Inside page containers and scrollType 9 panels, every child takes the remaining width.
		boolean pageContainer = startElement.isPageContainer() || startElement.scrollType == 9;
		boolean verticalHorizontal = startElement.isHorizontalPanel();
		// Non-panels use zoom 100, so children keep the remaining width as it is.
		int zoom = startElement instanceof Panel ? ((Panel) startElement).getZoom() : 100;
		
		BasePanel<?, ?> childElement;
		Iterator<BasePanel> it = startElement.items.iterator();
		while (it.hasNext()) {
			childElement = it.next();
			// reset auto width (type 2) from previous calculation
			if (childElement.m.widthType == 2) {
				// Auto widths (type 2) are measured again on every pass and capped by the
				// remaining width, except inside horizontal panels.
				childElement.b.width = getDataWidth(childElement);
				if (!verticalHorizontal)
					childElement.b.width = Math.min(childElement.b.width, leftWidth - childElement.m.margin.horizontal());
			}
			// Children for which isHorizontal() holds, and centred children, use their own width.
			// Type 0 is fixed; type 1 is a percentage of the parent's full width: width 25 in a
			// 1000 parent gives 250 minus margins.
			if (!pageContainer && (childElement.isHorizontal() || childElement.align == 7)) {
				if (childElement.m.widthType != 2) {
					if (childElement.m.widthType == 0) {
						childElement.b.width = childElement.m.width;
					} else {
						childElement.b.width = (int) (startElement.b.width * childElement.m.width / 100.0f);
						childElement.b.width -= childElement.m.margin.horizontal();
					}
				}
				// Inside horizontal panels, and for floating children, the remaining width is not
				// reduced.
				if (!verticalHorizontal && !childElement.isFloating())
					// skip next calculation
					leftWidth -= (childElement.b.width + childElement.m.margin.horizontal());
				// Centred children never exceed the content width.
				if (childElement.align == 7 && childElement.b.width > fullWidth)
					childElement.b.width = fullWidth;
			} else {
				if (childElement.m.widthType != 2) {
					// Other children take the remaining width scaled by zoom, minus margins. With
					// leftWidth 600, zoom 100 and margins of 20 the result is 580.
					childElement.b.width = (int) ((leftWidth * (zoom / 100.0f)));
					childElement.b.width -= childElement.m.margin.horizontal();
				}
			}
			// Negative widths, from margins larger than the space, are clamped to 0.
			if (childElement.b.width < 0)
				childElement.b.width = 0;
			
			resolveWidth(childElement);
		}
	}

	// calc width
	private int getDataWidth(BasePanel<?, ?> element) {
		// Adds padding to the wider of the element's own content and its children's content.
		return Math.max(getElementDataWidth(element) + element.m.padding.horizontal(), getItemsWidth(element) + element.m.padding.horizontal());
	}
	
	/**
	 * Own content width of an article; panels return 0. Types 3, 5, 6, 9 and 10 use the model
	 * width, and text types measure their tag or static text.
	 */
	private int getElementDataWidth(BasePanel<?, ?> element) {
		if (!(element instanceof Article))
			return 0;
		Article article = (Article) element;
		int result;
		switch (article.m.articleType) {		
			case 3:
			case 5:
				result = article.m.width;
				break;
	
			case 0:
			case 1:
			case 2:
				CharSequence text = null;
				if (article.b.tagText != null && (article.tagType == 0
					|| article.tagType == 5)) {
					text = article.b.tagText;
				} 
				if (text == null)
					text = article.b.text;
				if (text != null) {
					// get text width	
					result = StringUtils.getTextWidth(text, article.getTextPaint(mCalcPage.textZoom));
				} else {
					result = 0;
				}
				break;
	
			case 6:
			case 9:
			case 10:
				result = article.m.width;
				break;
	
			default:
				result = 0;
				break;
		}
		return result;
	}
	
	/**
	 * Children with fixed widths use them, percentage widths count as 1, and auto widths are
	 * measured recursively. Left and right children add up, others keep the widest, and floating
	 * children keep their own maximum.
	 */
	private int getItemsWidth(BasePanel<?,?> element) {
		int widthHorizontal = 0;
		int widthVertical = 0;
		int floatingWidth = 0;
		for (BasePanel<?,?> childElement : element.items) {
			int width;
			if (childElement.m.widthType == 0) {
				width = childElement.m.width;		
			} else if (childElement.m.widthType == 1) {
				width = 1;
			} else {
				width = getDataWidth(childElement);
			}
			width += childElement.m.margin.horizontal();
			if (childElement.isFloating()) {
				floatingWidth = Math.max(floatingWidth, width);
			} else {
				if (childElement.align == 2 || childElement.align == 3)
					widthHorizontal += width;
				else
					widthVertical = Math.max(widthVertical, width);
			}
		}
		return Math.max(widthHorizontal + widthVertical, floatingWidth);
	}
	
	/**
	 * Height counterpart of resolveWidth. Children consume leftHeight in order, floating children
	 * measure against the full height, and text columns are split in tree order through the shared
	 * textColumns argument.
	 */
	private void resolveHeight(BasePanel<?, ?> startElement, TextColumns textColumns) {
		int fullHeight = startElement.b.height - startElement.m.padding.vertical(); 
		int leftHeight = fullHeight;
		// Inside vertical panels, children are not clamped to the remaining height, because the
		// panel scrolls.
		boolean verticalVertical = startElement instanceof Panel && startElement.isVerticalPanel();
		Iterator<BasePanel> it = startElement.items.iterator();
		while(it.hasNext()) {
			BasePanel<?,?> childElement = it.next();
			int childLeftHeight;
			if (childElement.isFloating()) {
				childLeftHeight = fullHeight - childElement.m.margin.vertical();
			} else
				childLeftHeight = leftHeight - childElement.m.margin.vertical();
			
			// reset auto height from previous calculation
			if (childElement.isVertical() || childElement.align == 7) {
				if (childElement.m.resizeType == 2) {
					// resizeType 2 scales with the parent. For example, a parent modelled at 400
					// and now 600 makes a child modelled at 100 become 150.
					childElement.b.height = startElement.b.height * childElement.m.height / startElement.m.height;
				} else if (childElement.m.resizeType == 1) { 
					// Auto-height children are measured on a copy of the text columns. A height of
					// 0 skips their recursion and their text-column share.
					childElement.b.height = getDataHeight(childElement, textColumns.makeCopy());
					if (childElement.b.height == 0)
						continue;	// skip empty height elements
				} else if (childElement.m.resizeType == 3) {
					childElement.b.height = childElement.getProportionallyHeight();
				} else {
					// fixed size
					childElement.b.height = childElement.m.height;
				}
				if (!verticalVertical && childElement.b.height > childLeftHeight) {
					// skip available height and modify element height
					childElement.b.height = Math.max(0, childLeftHeight);
				}
				// Floating children and auto-height children of an auto-height vertical panel do
				// not use up the remaining height.
				if ((!verticalVertical || childElement.m.resizeType != 1 || startElement.m.resizeType != 1)
						&& !childElement.isFloating()) {
					leftHeight -= (childElement.b.height + childElement.m.margin.vertical());
					if (leftHeight < 0)
						leftHeight = 0;
				}
			} else {
				// Non-vertical children of an auto-height vertical panel take their measured
				// height, but at least the remaining height.
				if (verticalVertical && startElement.m.resizeType == 1) {
					childElement.b.height = getDataHeight(childElement, textColumns.makeCopy());
					if (childElement.b.height < childLeftHeight)
						childElement.b.height = childLeftHeight;
				} else if (childElement.m.resizeType != 0 && childElement.m.resizeType != 3)
					childElement.b.height = childLeftHeight;
				else { // for fixed size and proportional size
					// Fixed and proportional children keep their size but are clamped outside
					// vertical panels.
					childElement.b.height = childElement.m.resizeType == 0 
							? childElement.m.height : childElement.getProportionallyHeight();
					if (!verticalVertical && childElement.b.height > childLeftHeight) {
						childElement.b.height = Math.max(0, childLeftHeight);
					}
				}
			}
			
			if (childElement instanceof Article) {
				Article article = (Article) childElement;
				if (article.b.tagText != null) {
					String key = article.id + "%" + article.m.tagId;
					// Each text-column article takes the text that fits its final box and leaves
					// the remainder for the next article with the same key.
					if (textColumns.has(key)) {	
						TextPaint textPaint = article.getTextPaint(mCalcPage.textZoom);
						Pair<CharSequence, CharSequence> visible = StringUtils.getVisibleText(textColumns.get(key),
								article.b.width, article.b.height, textPaint, article.m.lineSpacing);
						textColumns.update(key, visible.second);
					}
				}
			}
			resolveHeight(childElement, textColumns);
		}
	}
	
	/**
	 * Redoes heights after duplication from the children's current heights, without measuring text
	 * again. Auto-height elements grow or shrink to their items and keep at least their
	 * dataHeight.
	 */
	private void recalcHeightAfterDuplicating(BasePanel<?, ?> startElement) {
		int leftHeight = startElement.b.height - startElement.m.padding.vertical(); 
		boolean verticalVertical = startElement.isVerticalPanel();
		for (BasePanel<?,?> childElement : startElement.items) {
			int childLeftHeight;
			childLeftHeight = leftHeight - childElement.m.margin.vertical();
			if (childElement.isVertical() || childElement.align == 7) {
				// vertical resize content to height
				if (childElement.m.resizeType == 1) {
					// An auto-height panel with no children left collapses to 0. An article in
					// that state keeps its height.
					if (childElement.items.size() > 0) {
						childElement.b.height = resolveItemsHeightAfterDuplicating(childElement); 
						childElement.b.height = Math.max(childElement.b.height, 0);
						childElement.b.height = Math.max(childElement.b.height, childElement.b.dataHeight);
					} else if (childElement instanceof Panel)
						childElement.b.height = 0;
				}
				
				// Remaining height is used up by the same rule as in resolveHeight.
				if ((!verticalVertical || childElement.m.resizeType != 1 || startElement.m.resizeType != 1)
						&& !childElement.isFloating()) {
					leftHeight -= (childElement.b.height + childElement.m.margin.vertical());
					if (leftHeight < 0)
						leftHeight = 0;
				}
			} else {
				if (verticalVertical && startElement.m.resizeType == 1) {
					if (childElement.items.size() > 0) {
						childElement.b.height = resolveItemsHeightAfterDuplicating(childElement); 
						childElement.b.height = Math.max(childElement.b.height, 0);
						// Children with items inside an auto-height vertical panel are stretched
						// to at least the remaining space.
						if (childElement.b.height < childLeftHeight) // set to remaining space
							childElement.b.height = childLeftHeight; 
					}
				} else if (childElement.m.resizeType != 0 && childElement.m.resizeType != 3) 
					childElement.b.height = childLeftHeight;
				else { // fixed or proportional size
					childElement.b.height = childElement.m.resizeType == 0 ? childElement.m.height : childElement.getProportionallyHeight();
					if (!verticalVertical && childElement.b.height > childLeftHeight) {
						childElement.b.height = Math.max(0, childLeftHeight);
					}
				}
			}
			recalcHeightAfterDuplicating(childElement);
		}
	}
	
	/**
	 * Content height of an element from its children's current heights. An article's picture gives
	 * a minimum height at its width.
	 */
	private int resolveItemsHeightAfterDuplicating(BasePanel<?, ?> element) {
		int result = 0;		
		int verticalHeight = 0;
		int horizontalHeight = 0;
		int floatingHeight = 0;
		if (element instanceof Article) {
			Article parentArticle = (Article) element;
			if (parentArticle.b.tagPicture != null && parentArticle.b.tagPicture.width > 0
					&& parentArticle.b.tagPicture.height > 0) 
				result = (int) (((float) parentArticle.b.tagPicture.height
							/ parentArticle.b.tagPicture.width) * parentArticle.b.width);
		}		
		for (BasePanel<?, ?> childElement : element.items) {
			int elementHeight = 0;
			// Auto-height children with items are measured recursively and keep at least their
			// dataHeight.
			if (childElement.m.resizeType == 1 && childElement.items.size() > 0){
				elementHeight = resolveItemsHeightAfterDuplicating(childElement);
				elementHeight = Math.max(elementHeight, childElement.b.dataHeight);
			} else if (childElement.items.size() == 0 && childElement.items.size() != childElement.itemsCount) {
				if (childElement instanceof Article && ((Article) childElement).hasText())
					elementHeight = childElement.b.height;
				if (childElement.m.resizeType == 0)
					elementHeight = childElement.b.height;
			} else {
				elementHeight = childElement.b.height;
			}
			// Margins are added only to children that have a height.
			if (elementHeight > 0)
				elementHeight += childElement.m.margin.vertical();
			if (childElement.isFloating()) {
				floatingHeight = Math.max(floatingHeight, elementHeight);
			} else {
				// verticalHeight adds up stacked (align 0/1) children, and horizontalHeight keeps
				// the tallest of the rest.
				if (childElement.align == 0 || childElement.align == 1)
					verticalHeight += elementHeight;
				else
					horizontalHeight = Math.max(horizontalHeight, elementHeight);
			}
		}
		result = Math.max(result, Math.max(verticalHeight + horizontalHeight, floatingHeight));
		return result;
	}
	
	/**
	 * Walks up from element, adding offsets, until it reaches a scrollable ancestor, then sets
	 * that ancestor's startScroll so the point is centred. xPad and yPad start as half the
	 * article's size.
	 */
	private void scrollToArticle(BasePanel<?, ?> element, int xPad, int yPad) {
		if (element.parent == null)
			return;
		// skip main or open page
		if (element.parent instanceof Article) {
			Article article =  (Article) element.parent;
			// The walk stops at the base article of the page.
			if (!article.b.hasBaseId && article.id != null && article.id.equals(mBaseArticle))
				return;
		}
		if (element.parent instanceof Panel) {
			Panel parentPanel = (Panel) element.parent;
			// The walk also stops at a page's root panel for page types up to 2, and at panels
			// without scrollToFocused.
			if (parentPanel.parent == null && parentPanel.page.m.type <= 2)
				return;
			// check scrollToElement property
			if (!parentPanel.m.scrollToFocused)
				return;
			if (parentPanel.isScrollContainer()) {
				if (parentPanel.isHorizontalPanel()) {
					// For example, left 800 plus a half width of 100 in a 400-wide panel gives
					// 900-200 = 700, which is clamped to overWidth 500.
					parentPanel.b.startScroll = xPad + element.b.left- parentPanel.b.width / 2;
					if (parentPanel.b.startScroll < 0)
						parentPanel.b.startScroll = 0;
					else if (parentPanel.b.startScroll > parentPanel.b.overWidth)
						parentPanel.b.startScroll = parentPanel.b.overWidth;
					return;
				} else if (parentPanel.isVerticalPanel()) {
					parentPanel.b.startScroll = element.b.top + yPad - parentPanel.b.height / 2;
					if (parentPanel.b.startScroll < 0)
						parentPanel.b.startScroll = 0;
					else if (parentPanel.b.startScroll > parentPanel.b.overHeight)
						parentPanel.b.startScroll = parentPanel.b.overHeight;
					return;
				}
			} else if (parentPanel.isPageContainer()) {
				// Page containers scroll to the element's one-based index and carousels to its
				// zero-based index.
				parentPanel.b.startScroll = parentPanel.items.indexOf(element) + 1;
				return;
			} else if (parentPanel.isCarousel()) {
				parentPanel.b.startScroll = parentPanel.items.indexOf(element);
				return;
			}
		}
		// Other panels and articles pass the walk on with their offset added.
		scrollToArticle(element.parent, xPad + element.b.left, yPad + element.b.top);
	}

	/**
	 * Used once a duplicate's record is chosen: ids are substituted through the subtree, and with
	 * checkData set, nested data sources register their own lists (keyed by the new id) and turn
	 * checking off for their subtrees.
	 */
	private void replaceArticleId(BasePanel<?, ?> element, String oldId, String newId, boolean checkData) {
		if (element instanceof Article) {
			Article article = (Article) element;
			// Null ids take the new id as well as ids equal to oldId.
			if (article.id == null || oldId != null && oldId.equals(article.id))
				article.id = newId;
			if (article.dataType == 1) {
				// skip duplicate plugin collections
				if (article.m.plugIn != null && article.m.plugIn.isDataPlugin()) {
					if (checkData) {
						addPluginDuplicateInfo(article);
						checkData = false;
					}
				}
			} else if (newId != null && article.dataType == 3) {
				// skip duplicate subcollections
				if (checkData) {
					addSubArticleDuplicateInfo(article);
					checkData = false;
				}
			} else if (newId != null && (article.dataType == 4 || article.dataType == 5)) {
				// skip removed collections
				if (checkData) {
					addCollectionDuplicateInfo(article);
					checkData = false;
				}
			} else if (newId != null && article.dataType == 10) {
				// Replace-collection and parent-article types are resolved now and become plain
				// articles (type 0). Their resolved id is then passed to their children.
				if (checkData) {
					if (article.page.isMessageBox())
						article.id = Environment.getInstance().clickedArticleId;
					else {
						// resolve collection first
						article.resolveCollection(true);
						article.id = mModel.getReplaceCollectionArtId(article.collections);
					}
					article.dataType = 0;
					newId = article.id;
				}
			} else if (article.dataType == 7) {
				if (checkData) {
					article.id = mModel.getParentArticleId(article.id);
					article.dataType = 0;
					newId = article.id;
				}
			}
			// Tag values are resolved only while checking is still on, that is, outside nested
			// data sources.
			if (checkData)
				resolveTagValue(article);
		} else {
			Panel panel = (Panel) element;
			// Panels always take newId, unlike in the three-argument version.
			panel.b.baseArticleId = newId;
		}
		// checkData may have been turned off above, and the children receive the updated value.
		for (BasePanel<?, ?> e : element.items) {
			replaceArticleId(e, oldId, newId, checkData);
		}
	}
	
	/**
	 * Plain id substitution through a subtree with no data work. Elements whose id is null also
	 * take newId.
	 */
	private void replaceArticleId(BasePanel<?, ?> element, String oldId, String newId) {
		if (element instanceof Article) {
			Article article = (Article) element;
			if (article.id == null || oldId != null && oldId.equals(article.id))
				article.id = newId;
		} else {
			Panel panel = (Panel) element;
			if (panel.b.baseArticleId == null || oldId != null && oldId.equals(panel.b.baseArticleId))
				panel.b.baseArticleId = newId;
		}
		for (BasePanel<?, ?> e : element.items) {
			replaceArticleId(e, oldId, newId);
		}
	}

	/**
	 * Returns false when the element should be removed because it has no data to show.
	 */
	private boolean resolveDuplicates(BasePanel<?, ?> element) {
		boolean ok = true;
		if (element instanceof Article)
			ok = resolveDuplicatesArticle((Article) element);
		else
			ok = resolveDuplicatesPanel((Panel) element);
		return ok;
	}

	/**
	 * Fills one article from its text column or its duplicate list and then resizes it.
	 */
	private boolean resolveDuplicatesArticle(Article article) {
		// The key form must match updateTextColumns ("id%tagId").
		String key = article.id + "%" + article.m.tagId;
		if (mTextColumns.has(key)) {
			CharSequence text = mTextColumns.get(key);
			// The text that fits goes to this article and the rest is stored back. wrapToHeight
			// marks text that continues in another article.
			if (text != null) {
				TextPaint textPaint = article.getTextPaint(mCalcPage.textZoom);
				Pair<CharSequence, CharSequence> visible = StringUtils.getVisibleText(text,
						article.b.width, article.b.height, textPaint, article.m.lineSpacing);
				mTextColumns.update(key, visible.second);
				article.setTagText(visible.first);	
				article.b.wrapToHeight = visible.first.length() > 0 && visible.second.length() > 0;
			} else
				// remove text
				article.setTagText("");
		} else if (article.b.duplicateKey != null && mDataDuplicates.containsKey(article.b.duplicateKey)) {
			// An empty or missing list removes the article. The emptiness test can queue downloads
			// of further collection parts.
			DataDuplicatedItem duplicateItem = mDataDuplicates.get(article.b.duplicateKey);
			if (duplicateItem == null || isDuplicatedDataEmpty(duplicateItem))
				return false;
			// Only combo articles keep their type; all others become plain, so they are not
			// registered as data sources again.
			if (article.dataType != 2)
				article.dataType = 0;
			// pick up next article with data
			if (article.m.hideNoData != 5 && article.m.hideNoData != 6) {
				// Records are taken in order until one passes checkNoDataArticle. For example,
				// with records a, b, c, if a fails, the article gets b, and c remains for the next
				// copy.
				String useArticle = null;
				String oldId = article.id;
				while (!isDuplicatedDataEmpty(duplicateItem)) {
					Data data = duplicateItem.getNextData();
					article.id = data.id;
					// Cart way of getting data...
					if (duplicateItem instanceof CartDataDuplicatedItem) {
						// Cart records also carry a SKU, which is set before the data check.
						article.setSku(((CartDataDuplicatedItem) duplicateItem).getSku());
					}
					if (!checkNoDataArticle(article)) {
						useArticle = data.id;
						break;// use article, it has data
					}
				}
				
				if (useArticle == null)
					return false;
				// The old id is restored so that replaceArticleId matches it throughout the
				// subtree.
				article.id = oldId;
				// replace id and content in all articles
				replaceArticleId(article, article.id, useArticle, true);
				mPresentedArticles.add(useArticle);
			} else {
				// Modes 5 and 6 depend on the state of the list, not on a record, so the article
				// keeps its id and is only resolved and checked.
				replaceArticleId(article, article.id, article.id, true);
				if (checkNoDataArticle(article))
					return false;
			}
			// if some item is empty hide item on side page before setting size
			checkNoDataItems(article);
			// update size - nulls all size resolving
			updateTextColumnsRecursive(article);
			// update width as some text can be changed
			resolveWidth(article);
			// Auto-height articles that are vertical, centred or filling are measured again before
			// heights are resolved.
			if (article.m.resizeType == 1) {
				if (article.isVertical() || article.align == 7 || article.align == 4) {
					article.b.height = getDataHeight(article, mTextColumns.makeCopy());
				}
			}
			resolveHeight(article, mTextColumns.makeCopy());
		}
		
		// The first article that links to a panel without a replacement article becomes that
		// panel's replacement.
		if (article.m.linkTo == 1 && article.id != null 
				 && article.m.command != Command.SHOW_HIDE_PANEL
				 && article.m.command != Command.SCROLL_TO_PANEL
				 && article.m.command != Command.SCROLL_PANEL_LEFT
				 && article.m.command != Command.SCROLL_PANEL_RIGHT
				 && article.m.command != Command.SHOW_PANEL
				 && article.m.command != Command.HIDE_PANEL) {
			Panel p = article.findPanelByLink();
			if (p != null && mCalcPage.mainStackItem.getArticleForReplacement(article.link, article.b.linkedPanelArticle) == null)
				// panel data replacement - no panel article exist
				mCalcPage.mainStackItem.replacePanelArticle(article.link, article.b.linkedPanelArticle, article.id);
		}
		
		// remove other non-data elements
		List<BasePanel<?, ?>> removeList = new ArrayList<BasePanel<?, ?>>();
		// Children are resolved in turn, and those that fail are removed.
		for (int i = 0; i < article.items.size(); i++) {
			BasePanel<?, ?> childElement = article.items.get(i);
			if (!resolveDuplicates(childElement))
				removeList.add(childElement);
		}
		// Articles that reach here are always kept; removal happens only through the earlier
		// returns.
		article.items.removeAll(removeList);
		return true;
	}
	
	/**
	 * Fills a panel's children and, for paging panels, clones one template child while its data
	 * lasts. The template is the last child that is neither floating (unless panelType is 4) nor
	 * alignType 3.
	 */
	private boolean resolveDuplicatesPanel(Panel panel) {
		// get panel articleId (may not use here for duplicate plugins)
		String dataId = mCalcPage.mainStackItem.getArticleForReplacement(panel.m.id, panel.b.baseArticleId);
		// A replacement article named by the stack item is pushed into every child before
		// duplication.
		if (dataId != null) {
			// replace id and content in all articles
			for (BasePanel<?, ?> e : panel.items) 
				replaceArticleId(e, panel.b.baseArticleId, dataId, true);
		}
		// check paging style and remember last element
		boolean isLastItemAvailable = false;		
		BasePanel<?, ?> lastItem = null; 
		if (panel.m.pagingStyle > 0) {
			// Scans from the end and stops at the first eligible child.
			for (int i = panel.items.size() - 1; lastItem == null && i >= 0; i--) {
				isLastItemAvailable = true;
				lastItem = panel.items.get(i);
				
				if (panel.panelType != 4 && lastItem.isFloating()) {
					isLastItemAvailable = false;
				} else if (lastItem.m.alignType == 3) {
					isLastItemAvailable = false;
				}
				if (!isLastItemAvailable)
					lastItem = null;
			}
		}
		
		// duplicate by data
		List<BasePanel<?, ?>> removeList = new ArrayList<BasePanel<?, ?>>();
		// refilling items
		for (int i = 0; i < panel.items.size(); i++) {
			BasePanel<?, ?> childElement = panel.items.get(i);
			// The template is skipped here; only its copies are resolved.
			if (childElement == lastItem) {
				continue;
			}
			if (!resolveDuplicates(childElement)) {
				removeList.add(childElement);
			}
		}
		panel.items.removeAll(removeList);
		
		// duplication
		if (lastItem != null) {
			// duplicateLimit caps the number of copies. 0 or less means no limit.
			int insertCount = panel.m.duplicateLimit;
			
			// clone items while has data
			Set<String> duplicatedData1 = new HashSet<String>();
			Set<String> duplicatedData2 = new HashSet<String>();
			// Collects the template's data-list keys and text-column keys; cloning continues while
			// any of them has something left.
			getDependedKeys(lastItem, duplicatedData1, duplicatedData2);
			
			// external collection
			if (panel.m.pagingStyle == 3) {
				// External collection (pagingStyle 3): the first collection with a further part is
				// recorded on the panel. With no limit, downloads are queued first.
				Iterator<String> it = duplicatedData1.iterator();
				while (it.hasNext()) {
					String key = it.next();
					DataDuplicatedItem item = mDataDuplicates.get(key);
					if (item != null && item.hasCollections()) {
						if (insertCount == 0)
							checkDuplicateCollection(item);

						for (String collection : item.getCollections()) {
							if (mModel.getNextCollectionPart(collection) > 0) {
								// one collection is enough
								panel.b.externalCollection  = collection;
								break;
							}
						}
					} 
				}
			}
			
			// do not check text columns for subcollection items
			if (lastItem instanceof Article && ((Article) lastItem).dataType == 3)
				duplicatedData2.clear();
			// remove last element
			panel.items.remove(lastItem);
			
			// limit 0 or less - no limit
			if (insertCount <= 0)
				insertCount = Integer.MAX_VALUE;
			// Each pass clones the template and resolves it. A copy that fails is dropped without
			// counting against the limit.
			while (insertCount > 0 && !dataFinished(duplicatedData1, duplicatedData2)) {
				BasePanel<?, ?> newItem = (BasePanel<?, ?>) lastItem.makeCopy();
				if (!resolveDuplicates(newItem))
					continue;
				// check if has data to show
				boolean needUpdate = true, needCheckEmpty = false;
				if (newItem instanceof Article) {
					Article newItemArticle = (Article) newItem;
					// Copies filled from a list were already resized by resolveDuplicatesArticle.
					if (newItemArticle.b.duplicateKey != null && mDataDuplicates.containsKey(newItemArticle.b.duplicateKey))
						needUpdate = false;
					// Copies without a duplicate key are checked for data. Empty copies are
					// dropped and not counted.
					if (newItemArticle.b.duplicateKey == null) {
						needCheckEmpty = checkNoDataArticle(newItemArticle);
						if (!needCheckEmpty)
							checkNoDataItems(newItemArticle);
					}
				}
				if (!needCheckEmpty) {
					if (needUpdate)  {
						// update size
						updateTextColumnsRecursive(newItem);
						if (lastItem.m.resizeType == 1) {
							if (lastItem.isVertical()) {
								newItem.b.height = getDataHeight(newItem, mTextColumns.makeCopy());
							}
						}
						resolveWidth(newItem);
						resolveHeight(newItem, mTextColumns.makeCopy());
					}
					// add to panel
					panel.items.add(newItem);
					// Size-based panels stop as soon as no room is left for one more copy.
					if (panel.duplicateBySize() && !isThereAvailableSpaceForMoreItem(panel))
						return true;
					insertCount--;
				}
			}
		}
		return true;
	}
	
	/**
	 * Only panelType 0 is limited. The last item is counted twice to reserve room for one more.
	 * For example, in a 300-wide panel two left items of 100 leave 0, so another copy is allowed;
	 * three leave -100, so duplication stops.
	 */
	private boolean isThereAvailableSpaceForMoreItem(Panel panel) {
		boolean canDuplicate = true;
		if (panel.panelType == 0) {
			int verticalLeft = panel.b.width;
			int horizontalLeft = panel.b.height;
			int itemsCount = panel.items.size();
			for (int i = 0; i < itemsCount; i++) {
				BasePanel<?, ?> element = panel.items.get(i);
				int elementWidth = element.b.width + element.m.margin.horizontal();
				int elementHeight = element.b.height + element.m.margin.vertical();
				if (i == itemsCount - 1) {
					// reserve space for one more item
					elementWidth *= 2;
					elementHeight *= 2;
				}
				// Despite the names, verticalLeft tracks width and horizontalLeft tracks height.
				switch (element.align) {
					case 0:
					case 1:
						horizontalLeft -= elementHeight;
						break;
					case 2:
					case 3:
						verticalLeft -= elementWidth;
						break;
					case 4:
						verticalLeft -= elementWidth;
						horizontalLeft -= elementHeight;
						break;
				}
			}
			if (verticalLeft < 0 || horizontalLeft < 0)
				canDuplicate = false;
		}
		return canDuplicate;
	}

	private void getDependedKeys(BasePanel<?, ?> element, Set<String> duplicatedData1, Set<String> duplicatedData2) {
		if (element instanceof Article) {
			Article article = (Article) element;
			if (article.b.duplicateKey != null) {
				// Data-source articles add their list key and end the walk on their branch. Other
				// articles add their key when it is a text column.
				if (article.dataType >= 1) {
					// data duplicated article
					duplicatedData1.add(article.b.duplicateKey);
					return;
				} else if (mTextColumns.has(article.b.duplicateKey)) {
					duplicatedData2.add(article.b.duplicateKey);
				}
			}
		}
		
		for (BasePanel<?, ?> child : element.items) {
			getDependedKeys(child, duplicatedData1, duplicatedData2);
		}
	}

	/**
	 * Duplication is finished only when every tracked text column is empty and every tracked list
	 * is empty.
	 */
	private boolean dataFinished(Set<String> duplicatedData1, Set<String> duplicatedData2) {
		Iterator<String> it2 = duplicatedData2.iterator();
		while (it2.hasNext()) {
			// check text
			CharSequence text = mTextColumns.get(it2.next());
			// Text-column keys were added only when registered, so the get is expected to return
			// text.
			if (text.length() > 0)
				return false;
		}
		// The emptiness test can queue downloads of further collection parts.
		Iterator<String> it = duplicatedData1.iterator();
		while (it.hasNext()) {
			DataDuplicatedItem item = mDataDuplicates.get(it.next());
			if (!isDuplicatedDataEmpty(item))
				return false;
		}
		return true;
	}

	/**
	 * Registers a plugin's records once per key. The key is the plugin class's simple name, then
	 * the id, then the lowercased parameter. For example, class Feed, id 12 and parameter News
	 * give "Feed12news".
	 */
	private boolean addPluginDuplicateInfo(Article article) {
		
		article.b.duplicateKey = article.m.plugIn.getClass().getSimpleName() + article.id;
		
		if (!TextUtils.isEmpty(article.m.plugInParameter)) {
			article.b.duplicateKey += article.m.plugInParameter.toLowerCase();
		}
		
		if (!mDataDuplicates.containsKey(article.b.duplicateKey)) {
			GMPlugIn.GetArticlesResult result = article.m.plugIn.getArticles(article);
			List<Data> duplicates = Utils.createList(result.datas);
			DataDuplicatedItem duplicatedItem = new DataDuplicatedItem(duplicates);
			List<String> collections = null;
			// collections for duplicated parts of plugs
			if (article.m.plugIn.checkCollections()) {
				article.resolveCollection(false);
				collections = article.collections;
			}
			// collection for single use
			if (result.collection != null) {
				collections = Utils.createList(new String[]{result.collection});
			}
			// With collections, emptiness triggers full checks and downloads in hourglass mode.
			if (collections != null) {
				duplicatedItem.setCollections(collections);
				duplicatedItem.setCheckFully(true);
				duplicatedItem.setMode(TaskRunMode.HOUR_GLASS);
			}
			mDataDuplicates.put(article.b.duplicateKey, duplicatedItem);
			// The plugin's fetch request is queued along with the records.
			if (result.fetchRequest != null) {
				mCalcPage.resultData.addFetchRequest(result.fetchRequest);
			}
		}
		return true;
	}

	private void addSubArticleDuplicateInfo(Article article) {
		if (article.id != null) {
			// The key combines id and collections, plus the key of the nearest ancestor article
			// that has one. For example, id 7 under collections [A] inside a parent keyed "[N]"
			// gives "7%[A][N]". The same subcollection under different parent records therefore
			// gets separate lists.
			article.b.duplicateKey = article.id + "%" + article.collections.toString();
			// update duplicate key if has parent
			String key = null;
			// Walks up until an article with a duplicate key is found.
			BasePanel<?, ?> e = article.parent;
			while (e != null && key == null) {
				if (e instanceof Article)
					key = ((Article) e).b.duplicateKey;
				e = e.parent;
			}
			if (key != null)
				article.b.duplicateKey += key;
			// The list holds the article's children within its collections and is built only once
			// per key.
			if (!mDataDuplicates.containsKey(article.b.duplicateKey)) {
				List<Data> duplicates = mModel.getChildArticles(article.collections, article.id);
				DataDuplicatedItem duplicatedItem = new DataDuplicatedItem(duplicates);
				mDataDuplicates.put(article.b.duplicateKey, duplicatedItem);
			}
		}
	}

	/**
	 * Registers the articles of the resolved collections under a key made from the collection
	 * list, with the key of the nearest ancestor article appended unless both are equal.
	 */
	private void addCollectionDuplicateInfo(Article article) {
		article.resolveCollection(false);
		if (article.collections.size() == 0)
			return;
		article.b.duplicateKey = article.collections.toString();
		String parentKey = null;
		BasePanel<?, ?> e = article.parent;
		while (e != null && parentKey == null) {
			if (e instanceof Article)
				parentKey = ((Article) e).b.duplicateKey;
			e = e.parent;
		}
		if (parentKey != null && !TextUtils.equals(parentKey, article.b.duplicateKey)) {
			// add parent key to duplicate key
			article.b.duplicateKey += parentKey;
		}
		if (!mDataDuplicates.containsKey(article.b.duplicateKey)) {
			List<Data> duplicates;
			// Type 5 and type 4 pass different flags to getArticlesByCollection.
			if (article.dataType == 5)
				duplicates = mModel.getArticlesByCollection(article.collections, false, true);
			else
				duplicates = mModel.getArticlesByCollection(article.collections, true, true);
			DataDuplicatedItem duplicatedItem = new DataDuplicatedItem(duplicates);
			duplicatedItem.setCollections(article.collections);
			mDataDuplicates.put(article.b.duplicateKey, duplicatedItem);
			// For "Remote" collections with a credit article, records lacking tag 13 get a price
			// from billing, looked up by the product id in tag 18.
			if (article.collections.contains("Remote")) {
				if (article.hasCreditArticle())  {
					// calc local prices (tag 13) from product ids (tag 18)
					Iterator<Data> it = duplicates.iterator();
					while (it.hasNext()) {
						Data data = it.next();
						if (data.getTagValue(13) == null) {
							String productId = data.getTagValue(18);
							if (productId != null) {
								String price = Billing.getInstance().getPrice(productId);
								if (price != null)
									data.putTagValue(13, price);
							}
						}
					}
				}
			}
		}
	}
	

	/**
	 * Returns whether the list is empty. When it is, downloads of its collections' further parts
	 * may be queued.
	 */
	private boolean isDuplicatedDataEmpty(DataDuplicatedItem duplicatedItem) {
		boolean result = duplicatedItem.isEmpty();
		if (result) {
			checkDuplicateCollection(duplicatedItem);
		}
		return result;
	}

	/**
	 * With full checking, every collection whose next part is not -1 is queued; otherwise only
	 * those whose next part is 0.
	 */
	private void checkDuplicateCollection(DataDuplicatedItem duplicatedItem) {
		if (duplicatedItem.hasCollections()) {
			for (String collection : duplicatedItem.getCollections()) {
				int collectionNumber = mModel.getNextCollectionPart(collection);
				boolean needDownload = duplicatedItem.isCheckFully() ? collectionNumber != -1 : collectionNumber == 0;  
				if (needDownload) {
					mCalcPage.resultData.addCollection(collection, duplicatedItem.isCheckFully(), duplicatedItem.getMode());
				}
			}
		}
	}

}
