package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A panel: a box that lays out its children. panelType: 0 plain, 1 a container of pages, 2 a
 * scroll container, 3 a carousel, 5 a link to another page's panel (link). scrollType: 0 none,
 * 1 and 2 fixed, 3 continuous, 4 cyclic, 5 smart paging, 9 page container, 10 sliding pages.
 * "Direction": 1 horizontal, 2 vertical.
 */
public class Panel extends BasePanel<PanelModel, PanelBuild> {
    static final String TAG_PANEL = "Panel";

    public PanelModel model;
    public int panelType;
    private int mDirection;

    Panel(XmlPullParser parser, BasePanel<?, ?> parent, Page page) throws XmlPullParserException, IOException {
        this.parent = parent;
        this.page = page;
        m = new PanelModel(parser, parent, page, page != null ? page.model.m.width : 0);
        model = m;
        b = new PanelBuild(m);
        align = ParseUtils.parseInteger(parser, ATT_ALIGN, 0);
        link = ParseUtils.parseInteger(parser, ATT_LINK, -1);
        panelType = ParseUtils.parseInteger(parser, "PanelType", 0);
        scrollType = ParseUtils.parseInteger(parser, "ScrollType", 0);
        mDirection = ParseUtils.parseInteger(parser, "Direction", 0);
        readItems(parser);
    }

    private Panel(Panel src) {
        super(src);
        model = m;
        b = new PanelBuild(src.b);
        panelType = src.panelType;
        mDirection = src.mDirection;
        copyItems(src);
    }

    @Override
    public BasePanel<PanelModel, PanelBuild> makeCopy() {
        return new Panel(this);
    }

    /** True when it adds copies of its last item while there is room (duplicate limit < 0). */
    public boolean duplicateBySize() {
        return m.duplicateLimit < 0;
    }

    /** The seconds each page of a page panel shows before the next; 0 for none. */
    public int getPagePanelPlayTime() {
        return m.playTime;
    }

    /** The article id the panel shows: its own, else the one it was given. */
    public String getParentArticleId(String baseArticleId) {
        return m.articleId != null ? m.articleId : baseArticleId;
    }

    /** The zoom to open at, in percent, within the panel's limits. */
    public int getZoom() {
        return Math.max(m.minZoom, Math.min(m.maxZoom, m.defaultZoom));
    }

    public boolean isCarousel() {
        return panelType == 3;
    }

    public boolean isContPagePanel() {
        return scrollType == 3;
    }

    public boolean isCyclicPagePanel() {
        return scrollType == 4;
    }

    public boolean isSmartPagePanel() {
        return scrollType == 5;
    }

    public boolean isScrollContainer() {
        return panelType == 2;
    }

    @Override
    public boolean isPageContainer() {
        return panelType == 1;
    }

    @Override
    public boolean isHorizontalPanel() {
        return mDirection == 1;
    }

    @Override
    public boolean isVerticalPanel() {
        return mDirection == 2;
    }

    /** Sets the collection the panel and the panels under it show. */
    public void setBaseCollection(String collection) {
        b.baseCollection = collection;
        for (BasePanel<?, ?> item : items) {
            if (item instanceof Panel) {
                ((Panel) item).setBaseCollection(collection);
            }
        }
    }

    /**
     * For a panel copied from another page: its articles without an id of their own take the
     * article id of the panel they sit in.
     */
    public void updateArticleId() {
        String id = (parent instanceof Panel) ? ((Panel) parent).b.baseArticleId : null;
        updateArticleId(this, id);
    }

    private static void updateArticleId(BasePanel<?, ?> element, String id) {
        for (BasePanel<?, ?> item : element.items) {
            if (item instanceof Article) {
                Article a = (Article) item;
                if (a.id == null) {
                    a.id = id;
                }
            }
            updateArticleId(item, id);
        }
    }
}
