package com.cybetec.model.data;

import android.text.TextPaint;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldCommonMulti;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldProduct;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.field.type.combo.ICombo;
import com.cybetec.model.LoadAd;
import com.cybetec.calc.DynamicFocus;
import com.cybetec.epub.EpubUrl;
import com.cybetec.model.TemplateUrl;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.util.parser.ParseUtils;
import com.google.android.gms.ads.AdSize;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An article: an element that shows one tag of a record (id), or a command. "DataType" tells
 * how the record is found, "Collections" (';'-separated) the collections it is taken from, and
 * "UserFields" (';'-separated keys) the fields it shows.
 */
public class Article extends BasePanel<ArticleModel, ArticleBuild> {
    static final String TAG_ARTICLE = "Article";

    public String id;
    public ArticleModel model;
    public ArticleBuild build;
    public int dataType;
    public int tagType = -1;
    public List<String> collections = new ArrayList<String>();
    public List<FieldBase> userFields;

    Article(XmlPullParser parser, BasePanel<?, ?> parent, Page page) throws XmlPullParserException, IOException {
        this.parent = parent;
        this.page = page;
        m = new ArticleModel(parser, parent, page, page != null ? page.model.m.width : 0);
        model = m;
        b = new ArticleBuild(m);
        build = b;
        id = m.articleId;
        align = ParseUtils.parseInteger(parser, ATT_ALIGN, 0);
        link = ParseUtils.parseInteger(parser, ATT_LINK, -1);
        dataType = ParseUtils.parseInteger(parser, "DataType", 0);
        Tag tag = (page != null && m.tagId != -1) ? page.model.findTagById(m.tagId) : null;
        tagType = tag != null ? tag.type : -1;
        String[] cs = ParseUtils.parseStringArray(parser, "Collections", ";");
        if (cs != null) {
            for (String c : cs) {
                if (c.trim().length() > 0) {
                    collections.add(c.trim().toLowerCase());
                }
            }
        }
        String[] keys = ParseUtils.parseStringArray(parser, "UserFields", ";");
        if (keys != null) {
            userFields = new ArrayList<FieldBase>();
            for (String key : keys) {
                FieldBase field = FieldManager.getInstance().getField(key.trim());
                if (field != null) {
                    userFields.add(field);
                }
            }
        }
        readItems(parser);
    }

    private Article(Article src) {
        super(src);
        model = m;
        b = new ArticleBuild(src.b);
        build = b;
        id = src.id;
        dataType = src.dataType;
        tagType = src.tagType;
        collections = new ArrayList<String>(src.collections);
        userFields = src.userFields == null ? null : new ArrayList<FieldBase>(src.userFields);
        copyItems(src);
    }

    @Override
    public BasePanel<ArticleModel, ArticleBuild> makeCopy() {
        return new Article(this);
    }

    /** The nearest panel above the article. */
    public Panel getParentPanel() {
        BasePanel<?, ?> p = parent;
        while (p != null && !(p instanceof Panel)) {
            p = p.parent;
        }
        return (Panel) p;
    }

    /** The panel of the article's page whose id is the article's link; or null. */
    public Panel findPanelByLink() {
        return (page == null || page.panel == null) ? null : findPanel(page.panel, link);
    }

    private static Panel findPanel(BasePanel<?, ?> element, int id) {
        if (element instanceof Panel && ((Panel) element).m.id == id) {
            return (Panel) element;
        }
        for (BasePanel<?, ?> item : element.items) {
            Panel p = findPanel(item, id);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** This article, or the first one under it, that carries the command; or null. */
    public Article findCommandArticle(Command command) {
        if (m.command == command) {
            return this;
        }
        for (BasePanel<?, ?> item : items) {
            if (item instanceof Article) {
                Article a = ((Article) item).findCommandArticle(command);
                if (a != null) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The hash of the picture the article shows: its record's, else its own. */
    public String findPictureHash() {
        if (b.screenPicture != null && b.screenPicture.picture != null) {
            return b.screenPicture.picture.hash;
        }
        if (b.tagPicture != null) {
            return b.tagPicture.hash;
        }
        return m.picture != null ? m.picture.hash : null;
    }

    public GMPlugIn findPlugin() {
        return m.plugIn;
    }

    /** The ad unit id of the article's ad ("AdID"), or null when it shows none. */
    public String getAdID() {
        if (m.adStyleId == -1 || page == null) {
            return null;
        }
        AdStyle style = page.model.findAdStyleById(m.adStyleId);
        return style != null ? style.adId : null;
    }

    public LoadAd creteLoadAd(String adId) {
        LoadAd loadAd = new LoadAd(adId, page != null ? page.m.id : 0, id);
        loadAd.firstAdSize = resolveAdSize();
        return loadAd;
    }

    /** The ad size that fits the article's height: a cube, a live box or a banner. */
    public AdSize resolveAdSize() {
        if (m.height >= LoadAd.CUBE.getHeight()) {
            return LoadAd.CUBE;
        } else if (m.height >= LoadAd.LIVEBOX_SMALL.getHeight()) {
            return m.width >= 350 ? LoadAd.LIVEBOX_LARGE : LoadAd.LIVEBOX_SMALL;
        }
        return m.width >= 360 ? LoadAd.BANNER_LARGE : LoadAd.BANNER_SMALL;
    }

    public String getFirstCollection() {
        return collections.isEmpty() ? null : collections.get(0);
    }

    public int getInputType() {
        return m.inputType;
    }

    public FieldBase getUserField() {
        return m.singleUserField;
    }

    public boolean isUserField(FieldName name) {
        return m.singleUserField != null && m.singleUserField == FieldManager.getInstance().getField(name);
    }

    public boolean isCheckBoxField() {
        return m.singleUserField instanceof FieldCheckBox;
    }

    public boolean isRadioButtonField() {
        return m.singleUserField instanceof FieldRadioButton;
    }

    public boolean isComboUserField() {
        return m.singleUserField instanceof ICombo;
    }

    public boolean isPickerUserField() {
        return m.singleUserField instanceof FieldPicker;
    }

    public boolean isSelectPlaceUserField() {
        return m.singleUserField instanceof FieldCommonMulti;
    }

    /** A field typed in: a common field (or a cart row's quantity) that is no combo, picker, place, check box, radio button, photo, video or profile picture. */
    public boolean isEditUserField() {
        return (m.singleUserField instanceof FieldCommon || m.singleUserField instanceof FieldProduct) && !isComboUserField() && !isPickerUserField()
                && !isSelectPlaceUserField() && !isCheckBoxField() && !isRadioButtonField() && !isUserField(FieldName.PHOTO)
                && !isUserField(FieldName.VIDEO) && !isUserField(FieldName.PROFILE_PICTURE);
    }

    /** An article whose record tag is edited in place (article type 4). */
    public boolean isEditTagField() {
        return m.articleType == 4 && m.tagId != -1;
    }

    /** True when a child article shows the record's credit. */
    public boolean hasCreditArticle() {
        for (BasePanel<?, ?> item : items) {
            if (item instanceof Article && item.m.tagId == Tag.CREDIT_ID) {
                return true;
            }
        }
        return false;
    }

    public boolean isTextColumn() {
        return m.textColumn;
    }

    public boolean hasText() {
        return b.text != null || b.tagText != null;
    }

    /**
     * Finds the record from the article's collections: when the article has none, or always with
     * replace.
     */
    public void resolveCollection(boolean replace) {
        if ((id == null || replace) && !collections.isEmpty() && page != null) {
            String found = page.model.getReplaceCollectionArtId(collections);
            if (found != null) {
                id = found;
            }
        }
    }

    /**
     * Sets the value of the record's tag: a picture or PDF tag's value is a picture token and sets
     * the tag picture, any other the text; a "cmd:" text is marked as a command. Null clears both.
     */
    public void setTagText(CharSequence text) {
        boolean picture = tagType == Tag.TYPE_PICTURE || tagType == Tag.TYPE_PDF;
        b.tagPicture = (text != null && picture) ? Picture.create(text.toString()) : null;
        b.tagText = picture ? null : text;
        b.isCmdTagText = b.tagText != null && text.toString().startsWith("cmd:");
    }

    public void updateDynamicFocus(DynamicFocus focus) {
        b.inDynamicFocus = focus;
    }

    /** The SKU of the cart line the article and the articles under it show. */
    public void setSku(String sku) {
        b.sku = sku;
        for (BasePanel<?, ?> item : items) {
            if (item instanceof Article) {
                ((Article) item).setSku(sku);
            }
        }
    }

    public void updateStaticFocus(boolean focus) {
        b.inStaticFocus = focus;
        for (BasePanel<?, ?> item : items) {
            if (item instanceof Article) {
                ((Article) item).updateStaticFocus(focus);
            }
        }
    }

    /**
     * For edition and book commands, reads the address from the tag text: a book's (.epub) or an
     * edition's.
     */
    public void checkOnTemplateUrl() {
        if (b.tagText == null) {
            return;
        }
        if (m.command == Command.OPEN_EPUB || b.tagText.toString().toLowerCase(Locale.US).endsWith(".epub")) {
            b.epubUrl = new EpubUrl(b.tagText.toString());
        } else {
            b.templateUrl = TemplateUrl.fromHtmlLink(b.tagText.toString());
        }
    }

    /** The paint of the article's font style at the zoom. */
    public TextPaint getTextPaint(float zoom) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        FontStyle style = m.fontStyle != null ? m.fontStyle : (page != null ? page.model.defaultFontStyle : null);
        if (style != null) {
            paint.setTypeface(style.typeface);
            paint.setTextSize(style.size * zoom);
            paint.setColor(style.color);
            paint.setUnderlineText(style.underline);
        }
        return paint;
    }
}
