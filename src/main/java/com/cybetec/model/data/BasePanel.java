package com.cybetec.model.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An element of a page: a panel or an article, with its attributes (m), its build state (b) and
 * its children. align: 0 top, 1 bottom, 2 left, 3 right, 4 the rest, 5 centred vertically, 6
 * centred horizontally, 7 centred. alignType: 0 in the flow, 1 and 2 floating, 3 placed like a
 * floating one.
 */
public abstract class BasePanel<M extends BasePanelModel, B extends BasePanelBuild> {
    static final String ATT_ALIGN = "Align";
    static final String ATT_LINK = "Link";

    public M m;
    public B b;
    public Page page;
    public BasePanel<?, ?> parent;
    public final List<BasePanel> items = new ArrayList<BasePanel>();
    public int itemsCount;
    public int align;
    public int link = -1;
    public int scrollType;

    BasePanel() {
    }

    /** Copies the place in the tree and the kind; m is shared, b and the items are the caller's. */
    BasePanel(BasePanel<M, B> src) {
        m = src.m;
        page = src.page;
        parent = src.parent;
        align = src.align;
        link = src.link;
        scrollType = src.scrollType;
        itemsCount = src.itemsCount;
    }

    /** Reads the child "Panel" and "Article" elements up to this element's end tag. */
    void readItems(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (Panel.TAG_PANEL.equals(name)) {
                    items.add(new Panel(parser, this, page));
                } else if (Article.TAG_ARTICLE.equals(name)) {
                    items.add(new Article(parser, this, page));
                }
            }
            event = parser.next();
        }
        itemsCount = items.size();
    }

    /** A deep copy with a new build state, under the same parent and page. */
    public abstract BasePanel<M, B> makeCopy();

    void copyItems(BasePanel<?, ?> src) {
        for (BasePanel<?, ?> item : src.items) {
            BasePanel<?, ?> copy = item.makeCopy();
            copy.parent = this;
            items.add(copy);
        }
    }

    /** Moves this element and all under it to the page. */
    public void updatePage(Page page) {
        this.page = page;
        for (BasePanel<?, ?> item : items) {
            item.updatePage(page);
        }
    }

    public boolean isFloating() {
        return m.alignType == 1 || m.alignType == 2;
    }

    /** Docked left or right: its width is its own, its height the space left. */
    public boolean isHorizontal() {
        return align == 2 || align == 3;
    }

    /** Docked top or bottom: its height is its own, its width the space left. */
    public boolean isVertical() {
        return align == 0 || align == 1;
    }

    public boolean isHorizontalPanel() {
        return false;
    }

    public boolean isVerticalPanel() {
        return false;
    }

    public boolean isPageContainer() {
        return false;
    }

    /** The height that keeps the model's proportions at the built width. */
    public int getProportionallyHeight() {
        if (m.width <= 0) {
            return m.height;
        }
        return Math.round((float) m.height * b.width / m.width);
    }

    /** True when the element's visibility depends on a flag (bits 0-14 of Visible). */
    public boolean hasVisibilityFlag() {
        return (m.visible & 0x7FFF) > 0;
    }

    /** The first article under this element (itself included) that shows an ad; or null. */
    public Article findCommercialArticle() {
        if (this instanceof Article && ((Article) this).getAdID() != null) {
            return (Article) this;
        }
        for (BasePanel<?, ?> item : items) {
            Article a = item.findCommercialArticle();
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /** The number of children that share the rest of the space (align 4). */
    public int getAlignAllChildCount() {
        int count = 0;
        for (BasePanel<?, ?> item : items) {
            if (item.align == 4) {
                count++;
            }
        }
        return count;
    }
}
