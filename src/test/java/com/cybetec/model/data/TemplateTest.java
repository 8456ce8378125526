package com.cybetec.model.data;

import static org.junit.Assert.*;

import android.content.res.Configuration;

import com.cybetec.field.FieldManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    private static final String TEMPLATE =
            "<Template ID='t1' Name='Demo' Width='320' Height='480' Group='1' MessageOKPage='9'>"
            + "<Tag TagID='3' Name='Title' Type='0'/>"
            + "<Tag TagID='40' Name='Size' Type='6'/>"
            + "<Ad AdID='2' AdUnitAndroid='unit-2'/>"
            + "<_a1 _A='home' _3='Front' _C='News~1'/>"
            + "<_a2 _A='second' _3='Back' _C='News~0'/>"
            + "<_c1 _P='a1' _3='Child' _C='News'/>"
            + "<Pages>"
            + "<Page ID='1' Number='1' Group='1' Display='1'>"
            + "<Panel ID='10' PanelType='1' Direction='1'>"
            + "<Article ArticleID='a1' TagID='3' Align='2' Command='open_page' Link='2' Collections='News'/>"
            + "<Panel ID='11' Align='0'><Article TagID='3'/></Panel>"
            + "</Panel></Page>"
            + "<Page ID='1' Number='1' Group='1' Display='2'><Panel ID='20'/></Page>"
            + "<Page ID='2' Number='5' Group='2' Type='2'><Panel ID='30'/></Page>"
            + "</Pages></Template>";

    private static final String CONTROL = "<Control><_k1 _A='!M1001' _12='Failed'/></Control>";

    private Template mTemplate;

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(new StringReader(xml));
        return p;
    }

    private List<String> idsOf(String collection) {
        List<String> ids = new ArrayList<String>();
        for (Data d : mTemplate.getArticlesByCollection(collection, true)) {
            ids.add(d.id);
        }
        return ids;
    }

    @Before
    public void parse() throws Exception {
        mTemplate = new Template();
        XmlPullParser p = parser(TEMPLATE);
        mTemplate.updateTemplateAttrs(p);
        mTemplate.updateTemplateData(p);
        mTemplate.addInitData(parser(CONTROL));
        mTemplate.updateTemplatePages(p);
    }

    @Test
    public void readsTheSettingsTagsAndAds() {
        assertEquals("t1", mTemplate.m.id);
        assertEquals(320, mTemplate.m.width);
        assertEquals("Title", mTemplate.findTagById(3).name);
        assertTrue(mTemplate.isListTagId(40));
        assertFalse(mTemplate.isListTagId(3));
        assertEquals("unit-2", mTemplate.findAdStyleById(2).adId);
        assertNull(mTemplate.findAdStyleById(7));
    }

    @Test
    public void recordsAreFoundByIdBaseIdParentAndCollectionOrder() {
        assertEquals("a1", mTemplate.getArticleIdByBaseId("home"));
        assertEquals("k1", mTemplate.getArticleIdByBaseId("!M1001"));
        assertEquals("a1", mTemplate.getData("c1").parentId);
        assertEquals("c1", mTemplate.getChildArticles("a1").get(0).id);
        // the indexes given after '~' order the collection; records without one follow
        List<Data> news = mTemplate.getArticlesByCollection("News", true);
        assertEquals("a2", news.get(0).id);
        assertEquals("a1", news.get(1).id);
        assertEquals(2, mTemplate.getArticlesByCollection("news", false).size());
        assertEquals("a1", mTemplate.findNextReadyArticleInCollection("a2", "news", false));
    }

    @Test
    public void aCollectionLoadedInPartsOutOfOrderListsItsArticlesInPartOrder() throws Exception {
        mTemplate.addCollectionsData(parser("<Collection Parts='3'><_b TC='ext'/></Collection>"), "ext", 1);
        mTemplate.addCollectionsData(parser("<Collection Parts='3'><_c TC='ext'/></Collection>"), "ext", 2);
        mTemplate.addCollectionsData(parser("<Collection Parts='3'><_a TC='ext'/></Collection>"), "ext", 0);
        assertEquals(Arrays.asList("a", "b", "c"), idsOf("ext"));
    }

    @Test
    public void recordsOfACollectionFileReachTheOtherCollectionsTheyNameInIndexOrder() throws Exception {
        mTemplate.addCollectionsData(parser("<Collection>"
                + "<_e2 TC='ext;sport~2'/><_e1 TC='ext;sport~1'/></Collection>"), "ext", Integer.MAX_VALUE);
        assertEquals(Arrays.asList("e2", "e1"), idsOf("ext"));
        assertEquals(Arrays.asList("e1", "e2"), idsOf("sport"));
    }

    @Test
    public void resetDropsOnlyTheControlRecords() {
        mTemplate.resetAllData();
        assertNull(mTemplate.getArticleIdByBaseId("!M1001"));
        assertNotNull(mTemplate.getData("a1"));
    }

    @Test
    public void pagesAreFoundByGroupOrientationAndNumber() {
        Page portrait = mTemplate.findPageById(1, 1, Configuration.ORIENTATION_PORTRAIT);
        Page landscape = mTemplate.findPageById(1, 1, Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(10, portrait.panel.m.id);
        assertEquals(20, landscape.panel.m.id);
        // an unknown group falls back to the template's default group
        assertSame(portrait, mTemplate.findPageById(1, 7, Configuration.ORIENTATION_PORTRAIT));
        assertNull(mTemplate.findPageById(3, 1, Configuration.ORIENTATION_PORTRAIT));
        assertEquals(2, mTemplate.findPageByPageNumber(5, 2, Configuration.ORIENTATION_PORTRAIT));
        assertEquals(-1, mTemplate.findPageByPageNumber(6, 1, Configuration.ORIENTATION_PORTRAIT));
        assertTrue(mTemplate.findPageById(2, 2, 0).isDialog());
    }

    @Test
    public void pageTreeHoldsPanelsAndArticlesWithTheirAttributes() {
        Panel main = mTemplate.findPageById(1, 1, Configuration.ORIENTATION_PORTRAIT).panel;
        assertTrue(main.isPageContainer());
        assertTrue(main.isHorizontalPanel());
        assertEquals(2, main.items.size());
        Article article = (Article) main.items.get(0);
        assertEquals("a1", article.id);
        assertEquals(Command.OPEN_PAGE, article.m.command);
        assertEquals(2, article.link);
        assertTrue(article.isHorizontal());
        assertEquals("news", article.getFirstCollection());
        assertSame(main, article.getParentPanel());
        // a panel takes no article id of its own: it has its owner's, here none
        Panel inner = (Panel) main.items.get(1);
        assertNull(((Article) inner.items.get(0)).id);
    }

    @Test
    public void aPageCopyIsBuiltApartFromTheTemplatePage() {
        Page page = mTemplate.findPageById(1, 1, Configuration.ORIENTATION_PORTRAIT);
        Page copy = page.makeCopy();
        copy.panel.items.clear();
        copy.panel.b.width = 99;
        assertEquals(2, page.panel.items.size());
        assertSame(page.m, copy.m);
        assertSame(copy, copy.panel.page);
    }

    @Test
    public void aSelectedRecordReplacesTheChoiceOfItsCollection() {
        assertTrue(mTemplate.selectArticle("a1"));
        assertTrue(mTemplate.selectArticle("a2"));
        assertFalse(mTemplate.isArticleSelected("a1"));
        assertTrue(mTemplate.isArticleSelected("a2"));
        assertFalse(mTemplate.selectArticle("a2"));
        assertEquals("second", FieldManager.getInstance().getSelectedArticle("!News"));
    }
}
