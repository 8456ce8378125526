/*
 * Holds the attributes of one Page element and answers questions about them. The constructor reads
 * them once, while the pull parser sits on that element's start tag. Many settings pass the
 * template model's value as their fallback, so the TemplateModel must already be read before pages
 * are parsed. Page fills plugins, hasMediaPlayItem and hasMediaDownloads afterwards by walking its
 * panels, and containPlugin reads that set. The two pop page lists stay null when their attribute
 * is absent, which getPopPages takes as the sign to use the template's lists.
 */
package com.cybetec.model.data;

import android.content.res.Configuration;

import com.cybetec.util.parser.ParseUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The attributes of a "Page" element. Types: 0 and 1 normal pages, 2 dialogs, 3 to 6 pop pages
 * (bottom, right, top, left). scrollFrom: 0 bottom, 1 right, 2 left, 3 top.
 */
public class PageModel {
    // the class names of the plug-ins that the page's elements carry
    final Set<String> plugins = new HashSet<String>();

    public int id;
    public int number;
    public int type;
    public int group;
    public int display;
    public int width;
    public int height;
    public int heightType;
    public Picture picture;
    public int background;
    public boolean hasBigHTML;
    public int scrollFrom;
    public int pagingAnimation;
    public int animationSpeed;
    public int popMethod;
    public int floating;
    public int openAnimation;
    public int closeAnimation;
    public int statusBar;
    public int lockDisplay;
    public boolean hourGlass;
    public int timeout;
    public boolean stayOpen;
    public boolean cachePages;
    public boolean duplicateOnScroll;
    public boolean forceSibling;
    public String collection;
    public String defCollection;
    public String defArticleId;
    public String deviceBack;
    public AnalyticsScreenInfo analyticsScreen;
    public int menuPanel;
    public int refreshPanel;
    public int closePanel;
    public boolean hasFavorites;
    public boolean hasSearch;
    public boolean hasMediaDownloads;
    public boolean hasMediaPlayItem;

    private List<Integer> mPopPages;
    private List<Integer> mPopPagesLand;
    private List<Integer> mScreenshotPanels;
    private final TemplateModel mTemplate;

    PageModel(XmlPullParser parser, TemplateModel t) {
        mTemplate = t;
        id = ParseUtils.parseInteger(parser, "ID", 0);
        // The page id is passed as the fallback for Number, so a page with ID 12 and no Number
        // gets number 12; Template's page-number look-ups compare against this value.
        number = ParseUtils.parseInteger(parser, "Number", id);
        type = ParseUtils.parseInteger(parser, "Type", 0);
        group = ParseUtils.parseInteger(parser, "Group", 0);
        display = ParseUtils.parseInteger(parser, "Display", 0);
        width = ParseUtils.parseDimension(parser, "Width");
        height = ParseUtils.parseDimension(parser, "Height");
        heightType = ParseUtils.parseInteger(parser, "HeightType", 0);
        picture = Picture.create(ParseUtils.parseString(parser, "Picture", null));
        // The template's background is passed as the colour fallback, and 255 as the fallback for
        // BackgroundAlpha.
        background = ParseUtils.parseColor(parser, "Background", t.background, "BackgroundAlpha", 255);
        hasBigHTML = ParseUtils.parseInteger(parser, "BigHTML", 0) > 0;
        scrollFrom = ParseUtils.parseInteger(parser, "ScrollFrom", 0);
        pagingAnimation = ParseUtils.checkAnimation(ParseUtils.parseInteger(parser, "PagingAnimation", t.pagingAnimation));
        animationSpeed = ParseUtils.parseInteger(parser, "AnimationSpeed", 0);
        popMethod = ParseUtils.parseInteger(parser, "PopMethod", 0);
        floating = ParseUtils.parseInteger(parser, "Floating", 0);
        openAnimation = ParseUtils.checkAnimation(ParseUtils.parseInteger(parser, "OpenAnimation", t.openAnimation));
        closeAnimation = ParseUtils.checkAnimation(ParseUtils.parseInteger(parser, "CloseAnimation", t.closeAnimation));
        statusBar = ParseUtils.parseInteger(parser, "StatusBar", t.statusBar);
        lockDisplay = ParseUtils.parseInteger(parser, "LockDisplay", t.lockDisplay);
        // The template's boolean is turned into 1 or 0 to serve as the integer fallback, then
        // turned back into a boolean by the > 0 test.
        hourGlass = ParseUtils.parseInteger(parser, "HourGlass", t.hourGlass ? 1 : 0) > 0;
        timeout = ParseUtils.parseInteger(parser, "Timeout", 0);
        stayOpen = ParseUtils.parseInteger(parser, "StayOpen", 0) > 0;
        cachePages = ParseUtils.parseInteger(parser, "CachePages", 0) > 0;
        duplicateOnScroll = ParseUtils.parseInteger(parser, "DuplicateOnScroll", 0) > 0;
        forceSibling = ParseUtils.parseInteger(parser, "ForceSibling", 0) > 0;
        // Both collection names are kept lower-cased; a missing attribute stays null because lower
        // passes null through.
        collection = lower(ParseUtils.parseString(parser, "Collection", null));
        defCollection = lower(ParseUtils.parseString(parser, "DefaultCollection", null));
        defArticleId = ParseUtils.parseString(parser, "DefaultArticle", null);
        deviceBack = ParseUtils.parseString(parser, "DeviceBack", null);
        analyticsScreen = AnalyticsScreenInfo.create(ParseUtils.parseString(parser, "AnalyticsScreen", null));
        // MenuPanel falls back to -1, while RefreshPanel and ClosePanel fall back to 0.
        menuPanel = ParseUtils.parseInteger(parser, "MenuPanel", -1);
        refreshPanel = ParseUtils.parseInteger(parser, "RefreshPanel", 0);
        closePanel = ParseUtils.parseInteger(parser, "ClosePanel", 0);
        // Null when absent, so that the template's pop pages apply.
        if (parser.getAttributeValue(null, "PopPages") != null) {
            mPopPages = ParseUtils.parseIntegerArray(parser, "PopPages", ";", 0);
        }
        // The landscape list keeps the same rule: it stays null when absent, so getPopPages can
        // fall through to the template's list.
        if (parser.getAttributeValue(null, "PopPagesLandscape") != null) {
            mPopPagesLand = ParseUtils.parseIntegerArray(parser, "PopPagesLandscape", ";", 0);
        }
        mScreenshotPanels = ParseUtils.parseIntegerArray(parser, "ScreenshotPanels", ";", 0);
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /**
     * The pop pages to open over this page in the orientation: the page's own, else the
     * template's; the landscape list falls back to the portrait one. Never null.
     */
    public List<Integer> getPopPages(int orientation) {
        List<Integer> result = null;
        // In landscape the order is the page's landscape list, then the template's landscape list,
        // then the page's portrait list, then the template's portrait list. For example, a page
        // with only PopPages, under a template with popPagesLand, gets the template's landscape
        // list.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            result = mPopPagesLand != null ? mPopPagesLand : mTemplate.popPagesLand;
        }
        if (result == null) {
            result = mPopPages != null ? mPopPages : mTemplate.popPages;
        }
        // When neither the page nor the template has a list, each call returns a new empty list.
        return result != null ? result : new ArrayList<Integer>();
    }

    public boolean isScreenshotPanel(int panelId) {
        // contains boxes panelId to an Integer, so it matches the parsed ids by value.
        return mScreenshotPanels.contains(panelId);
    }

    /** Whether an element of the page carries the plug-in of this class name. */
    public boolean containPlugin(String name) {
        return plugins.contains(name);
    }
}
