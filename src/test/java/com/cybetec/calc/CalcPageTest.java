/*
 * Builds pages from a small inline template and checks the page calculations. SiblingPages finds
 * the neighbour of a page, either by page number or, for a page of type 1, by moving through the
 * articles of a collection in the reading direction. CalcPage is checked on a dialog page, on a
 * numbered page and on a page with an empty carousel panel. Every test uses the shared Environment
 * singleton, which setUp sets to a 320 by 480 portrait screen in group 1.
 */
package com.cybetec.calc;

import static org.junit.Assert.*;

import android.graphics.Rect;

import com.cybetec.model.data.Template;
import com.cybetec.start.AppHost;
import com.cybetec.ui.Environment;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalcPageTest {

    /**
     * Pages 1 to 3 are numbered in order, and page 4 is type 1 and tied to no number. Page 5 is a
     * 200 by 100 page of type 2. Page 6 holds a panel of type 3 with no items.
     */
    private static final String TEMPLATE =
            "<Template ID='t1' Width='320' Height='480' Group='1'>"
            + "<Tag TagID='3' Name='Title' Type='0'/>"
            + "<_a1 _3='One' _C='News~1'/><_a2 _3='Two' _C='News~2'/><_a3 _3='Three' _C='News~3'/>"
            + "<Pages>"
            + "<Page ID='1' Number='1' Group='1' Display='1'><Panel ID='10'/></Page>"
            + "<Page ID='2' Number='2' Group='1' Display='1'><Panel ID='20'><Article TagID='3'/></Panel></Page>"
            + "<Page ID='3' Number='3' Group='1' Display='1'><Panel ID='30'/></Page>"
            + "<Page ID='4' Type='1' Group='1' Display='1'><Panel ID='40'/></Page>"
            + "<Page ID='5' Type='2' Width='200' Height='100' Group='1' Display='1'><Panel ID='50'/></Page>"
            + "<Page ID='6' Number='6' Group='1' Display='1'><Panel ID='60'><Panel ID='61' PanelType='3'/></Panel></Page>"
            + "</Pages></Template>";

    private Template mTemplate;
    private Environment mEnv;

    @Before
    public void setUp() throws Exception {
        // The Environment is a singleton, so these values carry over from other tests and are set
        // again before each one.
        mTemplate = AppHost.template(TEMPLATE);
        mEnv = Environment.getInstance();
        mEnv.width = 320;
        mEnv.height = 480;
        mEnv.group = 1;
        mEnv.orientation = 1;
    }

    private MainPageStackItem item(int pageId, String article, String collection) {
        // The item looks up the page for group 1 and orientation 1, the same values as in setUp,
        // and then carries the given article and collection.
        MainPageStackItem item = new MainPageStackItem(mTemplate.findPageById(pageId, 1, 1), mEnv, mTemplate);
        item.article = article;
        item.collection = collection;
        return item;
    }

    @Test
    public void siblingsFollowPageNumbersOrTheCollectionAndTheReadingDirection() {
        SiblingPages pages = new SiblingPages(mTemplate, item(2, null, null));
        assertEquals(3, pages.getRightPage().pageId);
        assertEquals(1, pages.getLeftPage().pageId);
        // Page 3 has the highest number, so it has no right-hand neighbour.
        assertNull(new SiblingPages(mTemplate, item(3, null, null)).getRightPage());

        // On the type 4 page, the right neighbour is the same page showing the next article, so a2
        // is followed by a3.
        OpenPageBody next = new SiblingPages(mTemplate, item(4, "a2", "news")).getRightPage();
        assertEquals(4, next.pageId);
        assertEquals("a3", next.baseArticle);
        assertEquals("news", next.baseCollection);
        // a collection loaded whole ends at its last article, with nothing to load
        SiblingPages last = new SiblingPages(mTemplate, item(4, "a3", "news"));
        assertNull(last.getRightPage());
        assertFalse(last.needLoadCollection());
        assertTrue(SiblingPages.isDualPage(item(4, "a3", "news")));

        // With the reading direction reversed, the right neighbour of a2 becomes the previous
        // article, a1.
        mTemplate.m.isLeftToRight = false;
        assertEquals("a1", new SiblingPages(mTemplate, item(4, "a2", "news")).getRightPage().baseArticle);
    }

    @Test
    public void dialogIsCentredAndANormalPageGetsItsTreeAndSiblings() {
        CalcPage dialog = new CalcPage(item(5, null, null));
        dialog.calcDialogPage();
        // The 200 by 100 page is centred on the 320 by 480 screen. Its left edge is (320 - 200) /
        // 2 = 60 and its top is (480 - 100) / 2 = 190, which gives Rect(60, 190, 260, 290).
        assertEquals(new Rect(60, 190, 260, 290), dialog.pageRect);
        assertEquals(200, dialog.main.page.b.width);
        assertNotNull(dialog.main.container);

        CalcPage normal = new CalcPage(item(2, null, null));
        normal.calcNormalPage();
        assertEquals(2, normal.magPageId);
        // The normal page keeps the template's height of 480.
        assertEquals(480, normal.main.page.b.height);
        assertEquals(3, normal.resultData.siblingPages.getRightPage().pageId);
        // the page can be paged, so its tree has a paging node
        assertTrue((normal.main.container.bindedEvents & (64 | 8)) != 0);
    }

    @Test
    public void aPageWithACarouselThatHasNoItemsIsBuilt() {
        CalcPage page = new CalcPage(item(6, null, null));
        page.calcNormalPage();
        assertEquals(6, page.magPageId);
        assertNotNull(page.main.container);
    }
}
