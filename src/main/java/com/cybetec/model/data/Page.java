package com.cybetec.model.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A page of the template: its attributes (m), its build state (b) and its main panel.
 */
public class Page {
    public PageModel m;
    public PageBuild b = new PageBuild();
    public Template model;
    public Panel panel;

    /**
     * Reads a "Page" element, with its main panel (the first "Panel" inside it, which a page must
     * have), up to its end tag.
     */
    Page(XmlPullParser parser, Template template) throws XmlPullParserException, IOException {
        model = template;
        m = new PageModel(parser, template.m);
        int depth = parser.getDepth();
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && Panel.TAG_PANEL.equals(parser.getName()) && panel == null) {
                panel = new Panel(parser, null, this);
            }
            event = parser.next();
        }
        if (panel != null) {
            collectPlugins(panel);
        }
    }

    private void collectPlugins(BasePanel<?, ?> element) {
        if (element.m.plugIn != null) {
            m.plugins.add(element.m.plugIn.getClass().getSimpleName());
        }
        if (element.m.soundTap != null) {
            model.soundTaps.add(element.m.soundTap);
        }
        // a now-playing indicator or the play item's article: the page is built again when the play item changes
        if (element.m.indicatorType == 6 || element instanceof Article && ((Article) element).dataType == 13) {
            m.hasMediaPlayItem = true;
        }
        // an article that lists the downloaded media: the page is built again when the downloads change
        if (element instanceof Article && ((Article) element).dataType == 14) {
            m.hasMediaDownloads = true;
        }
        for (BasePanel item : element.items) {
            collectPlugins(item);
        }
    }

    private Page(Page src) {
        m = src.m;
        model = src.model;
    }

    /** A copy to build: the same attributes, a new build state and a copy of the panels. */
    public Page makeCopy() {
        Page page = new Page(this);
        page.panel = (Panel) panel.makeCopy();
        page.panel.updatePage(page);
        return page;
    }

    /** The page's own animation speed (the environment's, when set, wins at the callers). */
    public int getAnimationSpeed() {
        return m.animationSpeed;
    }

    public int getPagingAnimation() {
        return m.pagingAnimation;
    }

    /**
     * The side the page comes in from: 0 top, 1 left, 2 right, 3 bottom; the opposite side with
     * closeToOpposite.
     */
    public int getScrollDirection(boolean closeToOpposite) {
        int direction;
        switch (m.scrollFrom) {
            case 0:
                direction = 3;
                break;
            case 1:
                direction = 2;
                break;
            case 2:
                direction = 1;
                break;
            default:
                direction = 0;
                break;
        }
        return closeToOpposite ? 3 - direction : direction;
    }

    public boolean isDialog() {
        return m.type == 2;
    }

    /** True for a page laid across the screen, sliding in from the bottom or the top. */
    public boolean isHor() {
        return m.scrollFrom == 0 || m.scrollFrom == 3;
    }

    /** A message box page: flagged so, or one of the template's message pages. */
    public boolean isMessageBox() {
        TemplateModel t = model.m;
        return b.isMessageBox || m.id == t.messageOkPage || m.id == t.messageOkCancelPage
                || m.id == t.messageFlashPage;
    }

    public boolean isPopPage() {
        return m.type > 2;
    }

    /** A pop page that stays under the pages opened from it (pop method 1). */
    public boolean isUnderPopPage() {
        return isPopPage() && m.popMethod == 1;
    }
}
