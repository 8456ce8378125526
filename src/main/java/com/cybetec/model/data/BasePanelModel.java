/*
 * Fills every attribute that panels and articles share from the current start tag of an
 * XmlPullParser, each through ParseUtils with a default for an absent attribute. It then resolves
 * the values that need other objects: the font styles through the page's template model, a missing
 * article id from the owning element, the plug-in through ExternalManagers, and the user and
 * inspection fields through the FieldManager singleton. A second constructor builds the model of a
 * panel wrapped around an article by taking every value of the article's model and the article's
 * own id.
 */
package com.cybetec.model.data;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.parser.ParseUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes that panels and articles share, read from their element. Colours that are
 * absent are ParseUtils.NO_COLOR (transparent); margins and paddings are "left;top;right;bottom".
 * The article id is given by "ArticleID", else taken from the owning panel.
 * "InspectionField" names a field key whose value the element's visibility watches.
 * "PlugIn" names a plug-in (made through ExternalManagers) and "UserField" a field key ("!Name").
 */
public class BasePanelModel {
    /**
     * Falls back to the owning element's articleId when the tag has no ArticleID. The
     * article-wrapping constructor uses the article's id instead.
     */
    public String articleId;

    public int display;
    /**
     * Bits 0-14 are tested by BasePanel.hasVisibilityFlag, so the default of 0 makes that check
     * false.
     */
    public int visible;
    public int parentLink;
    public int visibleIfOnPage;
    public boolean regularVisibility;
    public int inspectionTag;
    public String validMask;
    /**
     * BasePanel.isFloating is true only for 1 and 2.
     */
    public int alignType;
    public boolean sticky;
    /**
     * Read with parseDimension. When widthType is 1 the constructor may rewrite it as a percentage
     * of paperWidth.
     */
    public int width;
    public int height;
    public int maxHeight;
    public int widthType;
    public int heightType;
    public int resizeType;
    public Offsets margin;
    public Offsets padding;
    public int backgroundColor;
    public int borderColor;
    public int borderWidth;
    public int focusedColor;
    public int focusedBorderColor;
    public int shadowColor;
    public int shadowRadius;
    public int shadowX;
    public int shadowY;
    public int roundCorners;
    public int rotation;
    public Picture picture;
    public Picture focusedPicture;
    public int pictureMode;
    /**
     * PictureScale falls back to -1 and LineSpacing to 1. Both go through parseFloat on the raw
     * attribute string rather than through a named-attribute lookup.
     */
    public float pictureScale;
    public int displayMode;
    public FontStyle fontStyle;
    public FontStyle focusedFontStyle;
    public int textAlignment;
    public float lineSpacing;
    public int enlargeAllowed;
    /**
     * Never null: Command.fromString turns a missing or unknown name into NO_COMMAND, so a test
     * for "no command" must compare against NO_COMMAND, not null.
     */
    public Command command;
    public Command commandLong;
    public String plugInParameter;
    public int linkTo;
    public int pageNumber;
    public boolean forgetCollection;
    public int animationSpeed;
    public String soundTap;
    public AnalyticsEventInfo analyticsClick;
    public AnalyticsEventInfo analyticsView;
    public int articleType;
    public int tagId;
    public int contentType;
    public int hideNoData;
    /**
     * Holds trimmed, lower-cased names with blank entries dropped, so a lookup in it needs a
     * lower-cased name. It is null when ParseUtils gives no array.
     */
    public List<String> skipCollections;
    public boolean skipPresentedArticles;
    public int duplicateLimit;
    public int pagingStyle;
    public int indicatorStyle;
    public int indicatorType;
    public int comboLevel;
    public int autoPlay;
    public String userFieldHint;
    public int tabOrder;
    public boolean clearOnUpload;
    public boolean clearOnPageOpen;

    /**
     * These objects are resolved from names after all plain attributes are read. The
     * article-wrapping constructor shares them with the article's model.
     */
    public GMPlugIn plugIn;
    public FieldBase singleUserField;
    public FieldCommon inspectionField;

    /**
     * Reads from the parser's current start tag. b is the owning element whose model supplies a
     * missing article id, p the page whose template resolves font styles, and paperWidth the base
     * for converting widths to percent.
     */
    BasePanelModel(XmlPullParser parser, BasePanel b, Page p, float paperWidth) {
        display = ParseUtils.parseInteger(parser, "Display", 15);
        visible = ParseUtils.parseInteger(parser, "Visible", 0);
        parentLink = ParseUtils.parseInteger(parser, "ParentLink", 0);
        visibleIfOnPage = ParseUtils.parseInteger(parser, "VisibleIfOnPage", 0);
        regularVisibility = ParseUtils.parseInteger(parser, "RegularVisibility", 1) > 0;
        inspectionTag = ParseUtils.parseInteger(parser, "InspectionTag", -1);
        validMask = ParseUtils.parseString(parser, "ValidMask", null);
        alignType = ParseUtils.parseInteger(parser, "AlignType", 0);
        sticky = ParseUtils.parseInteger(parser, "Sticky", 0) > 0;
        width = ParseUtils.parseDimension(parser, "Width");
        height = ParseUtils.parseDimension(parser, "Height");
        maxHeight = ParseUtils.parseInteger(parser, "MaxHeight", -1);
        widthType = ParseUtils.parseInteger(parser, "WidthType", 0);
        heightType = ParseUtils.parseInteger(parser, "HeightType", 0);
        resizeType = ParseUtils.parseInteger(parser, "ResizeType", 0);
        // Margin and Padding reach Offsets.create as raw attribute strings, which XmlPullParser
        // gives as null when the attribute is absent.
        margin = Offsets.create(parser.getAttributeValue(null, "Margin"));
        padding = Offsets.create(parser.getAttributeValue(null, "Padding"));
        backgroundColor = ParseUtils.parseColor(parser, "BackgroundColor", ParseUtils.NO_COLOR);
        borderColor = ParseUtils.parseColor(parser, "BorderColor", ParseUtils.NO_COLOR);
        borderWidth = ParseUtils.parseInteger(parser, "BorderWidth", 0);
        focusedColor = ParseUtils.parseColor(parser, "FocusedColor", ParseUtils.NO_COLOR);
        focusedBorderColor = ParseUtils.parseColor(parser, "FocusedBorderColor", ParseUtils.NO_COLOR);
        shadowColor = ParseUtils.parseColor(parser, "ShadowColor", ParseUtils.NO_COLOR);
        shadowRadius = ParseUtils.parseInteger(parser, "ShadowRadius", 0);
        shadowX = ParseUtils.parseInteger(parser, "ShadowX", 0);
        shadowY = ParseUtils.parseInteger(parser, "ShadowY", 0);
        roundCorners = ParseUtils.parseInteger(parser, "RoundCorners", 0);
        rotation = ParseUtils.parseInteger(parser, "Rotation", 0);
        // Picture.create, Command.fromString and AnalyticsEventInfo.create receive null when their
        // attribute is missing, because null is the default passed.
        picture = Picture.create(ParseUtils.parseString(parser, "Picture", null));
        focusedPicture = Picture.create(ParseUtils.parseString(parser, "FocusedPicture", null));
        pictureMode = ParseUtils.parseInteger(parser, "PictureMode", 0);
        pictureScale = ParseUtils.parseFloat(parser.getAttributeValue(null, "PictureScale"), -1f);
        displayMode = ParseUtils.parseInteger(parser, "DisplayMode", 0);
        // A style id of -1 (the default) or a null page skips the lookup and leaves the style
        // null.
        fontStyle = findStyle(p, ParseUtils.parseInteger(parser, "FontStyle", -1));
        focusedFontStyle = findStyle(p, ParseUtils.parseInteger(parser, "FocusedFontStyle", -1));
        textAlignment = ParseUtils.parseInteger(parser, "TextAlignment", 0);
        lineSpacing = ParseUtils.parseFloat(parser.getAttributeValue(null, "LineSpacing"), 1f);
        enlargeAllowed = ParseUtils.parseInteger(parser, "EnlargeAllowed", 0);
        command = Command.fromString(ParseUtils.parseString(parser, "Command", null));
        commandLong = Command.fromString(ParseUtils.parseString(parser, "CommandLong", null));
        plugInParameter = ParseUtils.parseString(parser, "PlugInParameter", null);
        linkTo = ParseUtils.parseInteger(parser, "LinkTo", 0);
        pageNumber = ParseUtils.parseInteger(parser, "PageNumber", 0);
        forgetCollection = ParseUtils.parseInteger(parser, "ForgetCollection", 0) > 0;
        animationSpeed = ParseUtils.parseInteger(parser, "AnimationSpeed", 0);
        soundTap = ParseUtils.parseString(parser, "SoundTap", null);
        analyticsClick = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "AnalyticsClick", null));
        analyticsView = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "AnalyticsView", null));
        articleType = ParseUtils.parseInteger(parser, "ArticleType", 0);
        tagId = ParseUtils.parseInteger(parser, "TagID", -1);
        contentType = ParseUtils.parseInteger(parser, "ContentType", -1);
        hideNoData = ParseUtils.parseInteger(parser, "HideNoData", 0);
        skipCollections = lowerList(ParseUtils.parseStringArray(parser, "SkipCollections", ";"));
        skipPresentedArticles = ParseUtils.parseInteger(parser, "SkipPresented", 0) > 0;
        duplicateLimit = ParseUtils.parseInteger(parser, "DuplicateLimit", 0);
        pagingStyle = ParseUtils.parseInteger(parser, "PagingStyle", 0);
        indicatorStyle = ParseUtils.parseInteger(parser, "IndicatorStyle", 0);
        indicatorType = ParseUtils.parseInteger(parser, "IndicatorType", 0);
        comboLevel = ParseUtils.parseInteger(parser, "ComboLevel", 0);
        autoPlay = ParseUtils.parseInteger(parser, "AutoPlay", 0);
        userFieldHint = ParseUtils.parseString(parser, "UserFieldHint", null);
        tabOrder = ParseUtils.parseInteger(parser, "TabOrder", 0);
        clearOnUpload = ParseUtils.parseInteger(parser, "ClearOnUpload", 0) > 0;
        clearOnPageOpen = ParseUtils.parseInteger(parser, "ClearOnPageOpen", 0) > 0;
        // A nested element without ArticleID inherits b's id. With b null the id stays null.
        articleId = ParseUtils.parseString(parser, "ArticleID", null);
        if (articleId == null && b != null) {
            articleId = b.m.articleId;
        }
        // Widths given in percent of the paper (widthType 1) are kept as read.
        if (widthType == 1 && paperWidth > 0 && width > 100) {
            width = Math.round(width * 100f / paperWidth);
        }
        // ArticleModel hands plugInParameter to this plug-in right after this constructor returns,
        // so plugIn must be created here. A null name is passed to createPlugIn unchanged.
        plugIn = ExternalManagers.createPlugIn(ParseUtils.parseString(parser, "PlugIn", null));
        String userField = ParseUtils.parseString(parser, "UserField", null);
        // Only a named field is looked up in the FieldManager singleton; without the attribute the
        // field stays null.
        singleUserField = (userField == null) ? null : FieldManager.getInstance().getField(userField);
        String inspection = ParseUtils.parseString(parser, "InspectionField", null);
        inspectionField = (inspection == null) ? null : FieldManager.getInstance().getCommonField(inspection);
    }

    /** A model for a panel made around an article: the article's attributes, the same id. */
    BasePanelModel(Article a, Page p) {
        // Every value is assigned, not copied, so margin, padding, the pictures, the font styles,
        // the skipCollections list, plugIn and the user and inspection fields are the same objects
        // as in the article's model. A change inside one of them shows in both.
        BasePanelModel src = a.m;
        display = src.display;
        visible = src.visible;
        parentLink = src.parentLink;
        visibleIfOnPage = src.visibleIfOnPage;
        regularVisibility = src.regularVisibility;
        inspectionField = src.inspectionField;
        inspectionTag = src.inspectionTag;
        validMask = src.validMask;
        alignType = src.alignType;
        sticky = src.sticky;
        width = src.width;
        height = src.height;
        maxHeight = src.maxHeight;
        widthType = src.widthType;
        heightType = src.heightType;
        resizeType = src.resizeType;
        margin = src.margin;
        padding = src.padding;
        backgroundColor = src.backgroundColor;
        borderColor = src.borderColor;
        borderWidth = src.borderWidth;
        focusedColor = src.focusedColor;
        focusedBorderColor = src.focusedBorderColor;
        shadowColor = src.shadowColor;
        shadowRadius = src.shadowRadius;
        shadowX = src.shadowX;
        shadowY = src.shadowY;
        roundCorners = src.roundCorners;
        rotation = src.rotation;
        picture = src.picture;
        focusedPicture = src.focusedPicture;
        pictureMode = src.pictureMode;
        pictureScale = src.pictureScale;
        displayMode = src.displayMode;
        fontStyle = src.fontStyle;
        focusedFontStyle = src.focusedFontStyle;
        textAlignment = src.textAlignment;
        lineSpacing = src.lineSpacing;
        enlargeAllowed = src.enlargeAllowed;
        command = src.command;
        commandLong = src.commandLong;
        plugInParameter = src.plugInParameter;
        linkTo = src.linkTo;
        pageNumber = src.pageNumber;
        forgetCollection = src.forgetCollection;
        animationSpeed = src.animationSpeed;
        soundTap = src.soundTap;
        analyticsClick = src.analyticsClick;
        analyticsView = src.analyticsView;
        articleType = src.articleType;
        tagId = src.tagId;
        contentType = src.contentType;
        hideNoData = src.hideNoData;
        skipCollections = src.skipCollections;
        skipPresentedArticles = src.skipPresentedArticles;
        duplicateLimit = src.duplicateLimit;
        pagingStyle = src.pagingStyle;
        indicatorStyle = src.indicatorStyle;
        indicatorType = src.indicatorType;
        comboLevel = src.comboLevel;
        autoPlay = src.autoPlay;
        userFieldHint = src.userFieldHint;
        tabOrder = src.tabOrder;
        clearOnUpload = src.clearOnUpload;
        clearOnPageOpen = src.clearOnPageOpen;
        // The id comes from a.id, not from src.articleId, which may have been inherited from a
        // panel.
        articleId = a.id;
        plugIn = src.plugIn;
        singleUserField = src.singleUserField;
    }

    /**
     * Looks the style up through p.model, whose result for an unknown id is whatever
     * findFontStyleById returns.
     */
    private static FontStyle findStyle(Page p, int id) {
        return (id == -1 || p == null) ? null : p.model.findFontStyleById(id);
    }

    /**
     * Normalises the SkipCollections entries: {" Sports", " ", "News"} becomes ["sports", "news"].
     * A null array gives null, and an all-blank array gives an empty list.
     */
    private static List<String> lowerList(String[] values) {
        if (values == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (String v : values) {
            if (v.trim().length() > 0) {
                result.add(v.trim().toLowerCase());
            }
        }
        return result;
    }
}
