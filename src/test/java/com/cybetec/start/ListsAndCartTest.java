/*
 * Builds one template of several pages and a control file of three products in a temporary folder,
 * then starts the app on them before each test. AppHost drives the app by tapping texts, screen
 * points and cmd links. Page 1 leads to the news list (page 20), the shop (60), the book list (30)
 * and a second group of page 1. The news and cart pages repeat one row per record, and the
 * favourites and search pages list what those commands collected. Each assertion compares the
 * page's texts in order.
 */
package com.cybetec.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Lists built by copying a row (news, cart, favourites, search results), the cart's totals and
 * currency, the book list's filter and sort, and page groups, on content of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsAndCartTest {

    /**
     * BUTTON sizes the full-width buttons. ROW_BUTTON sizes the 30-pixel buttons inside a cart
     * row, and its widths, with the row's other children, decide the tap points used below.
     */
    private static final String BUTTON = " FontStyle=\"1\" Align=\"0\" Width=\"300\" Height=\"30\" ArticleType=\"2\" Margin=\"0;4;0;0\"";
    private static final String ROW_BUTTON = " Align=\"2\" Width=\"30\" Height=\"30\" ArticleType=\"2\"";

    /**
     * Record values are keyed by tag ID, as _3 for Title and _40 for Author. The collections in _C
     * decide which records the news list and the book filters take, and a sort record's _9 names
     * the tag it sorts by. The _m1 and _m2 records give the message texts Added and Removed, both
     * on page 90, which the cart tests tap to return.
     */
    private static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<Template ID=\"demo-1\" Name=\"Lists\" Date=\"2024-01-01\" Width=\"320\" Height=\"480\" SplashOnLoad=\"0\" Currency=\"USD\" DefaultFieldsValues=\"Search~second\""
            + " PayPalAndroidID=\"APP-TEST\" PayPalRecipient=\"shop@example.com\">"
            + "<Tag TagID=\"2\" Name=\"Text\" Type=\"0\"/><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/>"
            + "<Tag TagID=\"12\" Name=\"Message\" Type=\"0\"/><Tag TagID=\"16\" Name=\"MsgPage\" Type=\"0\"/>"
            + "<Tag TagID=\"17\" Name=\"Price\" Type=\"0\"/><Tag TagID=\"18\" Name=\"SKU\" Type=\"0\"/>"
            + "<Tag TagID=\"33\" Name=\"CurrencyCode\" Type=\"0\"/><Tag TagID=\"40\" Name=\"Author\" Type=\"0\"/><Tag TagID=\"41\" Name=\"Label\" Type=\"0\"/>"
            + "<Style StyleID=\"1\" Name=\"Body\" Size=\"14\" Color=\"#202020\"/>"
            + "<Currency Code=\"USD\" Symbol=\"$\" Rate=\"1\"/><Currency Code=\"EUR\" Symbol=\"E\" Rate=\"2\"/>"
            + "<_l1 _3=\"List\"/><_l2 _3=\"Shop\"/><_l3 _3=\"Group one\"/><_l4 _3=\"Group none\"/><_l5 _3=\"Search\"/>"
            + "<_l6 _3=\"Favourites\"/><_l7 _3=\"Cart\"/><_l8 _3=\"Currency\"/><_l9 _3=\"Clear\"/><_l10 _3=\"Pay\"/><_g1 _3=\"GROUP ONE\"/>"
            + "<_n1 _A=\"n1\" _3=\"News one\" _2=\"first\" _C=\"news~0\"/><_n2 _3=\"News two\" _2=\"second\" _C=\"news~1\"/>"
            + "<_n3 _A=\"n3\" _3=\"News three\" _2=\"third\" _C=\"news~2\"/>"
            + "<_b1 _A=\"b1\" _3=\"Zebra book\" _40=\"Adams\" _41=\"Books\" _C=\"books;adams\"/><_b2 _3=\"Apple book\" _40=\"Young\" _C=\"books\"/>"
            + "<_b3 _3=\"Mango book\" _40=\"Adams\" _C=\"books;adams\"/><_b4 _3=\"Kiwi book\" _40=\"Brown\" _C=\"books;brown\"/>"
            + "<_filters _A=\"filters\" _3=\"Filters\"/><_fa _A=\"adams\" _P=\"filters\" _3=\"Adams\"/>"
            + "<_fb _A=\"brown\" _P=\"filters\" _3=\"Brown\"/><_fc _A=\"nobody\" _P=\"filters\" _3=\"Nobody\"/>"
            + "<_s1 _3=\"By title\" _9=\"3\"/><_s2 _3=\"By author\" _9=\"40\"/>"
            + "<_m1 _A=\"!M1059\" _12=\"Added\" _16=\"90\"/><_m2 _A=\"!M1060\" _12=\"Removed\" _16=\"90\"/>"
            + "<Pages>"
            + "<Page ID=\"1\" Number=\"1\" Type=\"0\"><Panel ID=\"100\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
            + "<Article ArticleID=\"l1\" TagID=\"3\"" + BUTTON + " Command=\"open_page\" Link=\"20\"/>"
            + "<Article ArticleID=\"l2\" TagID=\"3\"" + BUTTON + " Command=\"open_page\" Link=\"60\"/>"
            + "<Article ArticleID=\"b1\" TagID=\"41\"" + BUTTON + " Command=\"open_page\" Link=\"30\"/>"
            + "<Article ArticleID=\"l3\" TagID=\"3\"" + BUTTON + " Command=\"switch_page_group\" PageNumber=\"1\"/>"
            + "</Panel></Page>"
            + "<Page ID=\"1\" Number=\"1\" Type=\"0\" Group=\"1\"><Panel ID=\"100\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
            + "<Article ArticleID=\"g1\" TagID=\"3\"" + BUTTON + "/>"
            + "<Article ArticleID=\"l4\" TagID=\"3\"" + BUTTON + " Command=\"switch_page_group\" PageNumber=\"0\"/>"
            + "</Panel></Page>"
            + "<Page ID=\"20\" Number=\"20\" Type=\"1\"><Panel ID=\"200\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
            + "<Panel ID=\"210\" PagingStyle=\"1\" DuplicateLimit=\"5\" Align=\"0\" Width=\"300\" Height=\"120\">"
            + "<Article DataType=\"4\" Collections=\"news\" TagID=\"3\"" + BUTTON + " Command=\"open_page\" Link=\"21\"/></Panel>"
            + "<Article ArticleID=\"l5\" TagID=\"3\"" + BUTTON + " Command=\"client_search_substring\" Link=\"23\"/>"
            + "<Article ArticleID=\"l6\" TagID=\"3\"" + BUTTON + " Command=\"open_page\" Link=\"22\"/>"
            + "</Panel></Page>"
            + "<Page ID=\"21\" Number=\"21\" Type=\"1\"><Panel ID=\"201\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
            + "<Article TagID=\"2\"" + BUTTON + " Command=\"add_to_favourites\"/></Panel></Page>"
            + "<Page ID=\"22\" Number=\"22\" Type=\"1\"><Panel ID=\"202\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
            + "<Panel ID=\"220\" PagingStyle=\"1\" DuplicateLimit=\"0\" Align=\"0\" Width=\"300\" Height=\"120\">"
            + "<Article DataType=\"8\" TagID=\"3\"" + BUTTON + "/></Panel></Panel></Page>"
            + "<Page ID=\"23\" Number=\"23\" Type=\"1\"><Panel ID=\"203\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
            + "<Panel ID=\"230\" PagingStyle=\"1\" DuplicateLimit=\"0\" Align=\"0\" Width=\"300\" Height=\"120\">"
            + "<Article DataType=\"9\" TagID=\"3\"" + BUTTON + "/></Panel></Panel></Page>"
            + "<Page ID=\"30\" Number=\"30\" Type=\"1\"><Panel ID=\"300\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
            + "<Article ArticleID=\"s1\" TagID=\"3\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInSteimatzkySort\"/>"
            + "<Article ArticleID=\"s2\" TagID=\"3\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInSteimatzkySort\"/>"
            + "<Article ArticleID=\"fa\" TagID=\"3\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInSteimatzky\"/>"
            + "<Article ArticleID=\"fb\" TagID=\"3\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInSteimatzky\"/>"
            + "<Article ArticleID=\"fc\" TagID=\"3\"" + BUTTON + " Command=\"plugin\" PlugIn=\"GMPlugInSteimatzky\"/>"
            + "<Panel ID=\"310\" Align=\"0\" Width=\"300\" Height=\"100\">"
            + "<Article DataType=\"1\" PlugIn=\"GMPlugInSteimatzky\" PlugInParameter=\"filters\" TagID=\"3\" FontStyle=\"1\" Align=\"0\" Width=\"300\" Height=\"24\"/>"
            + "<Article DataType=\"1\" PlugIn=\"GMPlugInSteimatzky\" PlugInParameter=\"filters\" TagID=\"3\" FontStyle=\"1\" Align=\"0\" Width=\"300\" Height=\"24\"/>"
            + "<Article DataType=\"1\" PlugIn=\"GMPlugInSteimatzky\" PlugInParameter=\"filters\" TagID=\"3\" FontStyle=\"1\" Align=\"0\" Width=\"300\" Height=\"24\"/>"
            + "</Panel></Panel></Page>"
            + "<Page ID=\"60\" Number=\"60\" Type=\"1\"><Panel ID=\"600\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
            + "<Article ArticleID=\"p1\" TagID=\"3\"" + BUTTON + " Command=\"add_to_cart\"/>"
            + "<Article ArticleID=\"p2\" TagID=\"3\"" + BUTTON + " Command=\"add_to_cart\"/>"
            + "<Article ArticleID=\"p4\" UserFields=\"!FinalPrice\" FontStyle=\"1\" Align=\"0\" Width=\"300\" Height=\"30\"/>"
            + "<Article ArticleID=\"l8\" TagID=\"3\"" + BUTTON + " Command=\"local_currency\"/>"
            + "<Article ArticleID=\"l7\" TagID=\"3\"" + BUTTON + " Command=\"open_page\" Link=\"61\"/>"
            + "<Article ArticleID=\"l10\" TagID=\"3\"" + BUTTON + " Command=\"pay_via_paypal\"/>"
            + "</Panel></Page>"
            + "<Page ID=\"61\" Number=\"61\" Type=\"1\"><Panel ID=\"610\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
            + "<Panel ID=\"611\" PagingStyle=\"1\" DuplicateLimit=\"5\" Align=\"0\" Width=\"300\" Height=\"100\">"
            + "<Article DataType=\"6\" Align=\"0\" Width=\"300\" Height=\"30\">"
            + "<Article TagID=\"3\" FontStyle=\"1\" Align=\"2\" Width=\"110\" Height=\"30\"/>"
            + "<Article UserField=\"!Quantity\" UserFields=\"!Quantity\" InputType=\"2\" FontStyle=\"1\" Align=\"2\" Width=\"30\" Height=\"30\"/>"
            + "<Article UserFields=\"!+Price\" FontStyle=\"1\" Align=\"2\" Width=\"70\" Height=\"30\"/>"
            + "<Article" + ROW_BUTTON + " Command=\"increment_quantity\"/>"
            + "<Article" + ROW_BUTTON + " Command=\"decrement_quantity\"/>"
            + "<Article" + ROW_BUTTON + " Command=\"remove_from_cart\"/>"
            + "</Article></Panel>"
            + "<Article UserField=\"!FinalPrice\" UserFields=\"!FinalPrice\" FontStyle=\"1\" Align=\"0\" Width=\"300\" Height=\"30\"/>"
            + "<Article ArticleID=\"l9\" TagID=\"3\"" + BUTTON + " Command=\"cart_clear\"/>"
            + "</Panel></Page>"
            + "<Page ID=\"90\" Number=\"90\" Type=\"1\"><Panel ID=\"900\" Width=\"320\" Height=\"480\" Padding=\"10;10;10;10\">"
            + "<Article TagID=\"12\"" + BUTTON + " Command=\"back_page\"/></Panel></Page>"
            + "</Pages></Template>";

    /**
     * Products one and two are priced in the app's currency, while p4 carries EUR, whose rate in
     * the template is 2 against USD's 1.
     */
    private static final String CONTROL = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Control>"
            + "<_p1 _3=\"Product one\" _17=\"9.90\" _20=\"9.90\" _18=\"SKU-1\"/><_p2 _3=\"Product two\" _17=\"5.00\" _20=\"5.00\" _18=\"SKU-2\"/>"
            + "<_p4 _3=\"Euro product\" _17=\"10.00\" _18=\"SKU-4\" _33=\"EUR\"/></Control>";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new AppHost(AppHost.content(mFolder.newFolder("content"), TEMPLATE, CONTROL));
        // Started here, so each test begins on page 1 with its List, Shop, Books and Group one
        // buttons.
        mHost.start();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void newsListShowsItsThreeRecordsAndATapOpensTheFirst() {
        mHost.tap("List");
        // The news row repeats for the three records in the news collection; Search and Favourites
        // are the page's own buttons after the list panel.
        assertEquals("[News one, News two, News three, Search, Favourites]", mHost.texts().toString());

        mHost.tap("News one");
        // Page 21 shows the Text tag (2) of the tapped record, and News one's value is first.
        assertEquals("[first]", mHost.texts().toString());
    }

    @Test
    public void cartRowsActOnTheirProductAndTheTotalShows() {
        twoProductsInTheCart();
        // Each row shows title, quantity and row price, and the line after the rows sums them:
        // 9.90 + 5.00 = 14.90.
        assertEquals("[Product one, 1, $9.90, Product two, 1, $5.00, $14.90, Clear]", mHost.texts().toString());

        // + on the first row: two of 9.90 and one of 5.00
        mHost.tap(235, 25);
        // Points follow the row layout. After the outer panel's 10-pixel padding, children of
        // widths 110, 30, 70, 30, 30 and 30 span x 10–120, 120–150, 150–220, 220–250, 250–280 and
        // 280–310. Rows 30 high span y 10–40 and 40–70. Then 2 × 9.90 = 19.80, and 19.80 + 5.00 =
        // 24.80.
        assertEquals("[Product one, 2, $19.80, Product two, 1, $5.00, $24.80, Clear]", mHost.texts().toString());

        // PayPal is asked for the total that the page shows
        mHost.back();
        mHost.report();
        // The Pay button sits on the shop page that back returns to. The report taken after the
        // tap must name a sale of 24.80 in USD, the total the cart showed.
        mHost.tap("Pay");
        String started = mHost.report().toString();
        assertTrue(started, started.contains("payment=sale 24.80 USD"));
        // Cart reopens page 61 from the shop page for the row taps below.
        mHost.tap("Cart");

        // - on the first row, remove on the second
        mHost.tap(265, 25);
        mHost.tap(295, 55);
        // Removing the second row opens message page 90; its Removed button leads back to the
        // cart.
        mHost.tap("Removed");
        // The minus brings Product one back to 1 × 9.90, and with Product two gone the total
        // equals that single row.
        assertEquals("[Product one, 1, $9.90, $9.90, Clear]", mHost.texts().toString());

        mHost.tap("Clear");
        // cart_clear empties the list, leaving only the $0.00 total and the Clear button.
        assertEquals("[$0.00, Clear]", mHost.texts().toString());
    }

    @Test
    public void aCartRowsQuantityBoxIsTypedIn() {
        twoProductsInTheCart();
        // x 135 falls in the first row's quantity box, which spans 120–150.
        mHost.tap(135, 25);
        assertTrue(mHost.type("2"));
        // the row and the total show the typed quantity once the focus leaves its box
        mHost.tap(135, 55);
        // Typing 2 into the box that held 1 gives 12, as the assertion shows: 12 × 9.90 = 118.80,
        // and 118.80 + 5.00 = 123.80. Tapping the second row's quantity box moves the focus away
        // from the first.
        assertEquals("[Product one, 12, $118.80, Product two, 1, $5.00, $123.80, Clear]", mHost.texts().toString());
    }

    /** Adds product one and product two to the cart from the shop page, then opens the cart. */
    private void twoProductsInTheCart() {
        mHost.tap("Shop");
        mHost.tap("Product one");
        mHost.tap("Added");
        mHost.tap("Product two");
        mHost.tap("Added");
        mHost.tap("Cart");
    }

    @Test
    public void aRecordsPriceShowsInTheAppsCurrencyOrItsOwn() {
        mHost.tap("Shop");
        // p4's record is priced 10.00 in EUR, rated 2 against USD's 1, so in the app's currency it
        // shows 10.00 × 2 = $20.00.
        assertTrue(mHost.texts().toString(), mHost.texts().contains("$20.00"));

        mHost.tap("Currency");
        // local_currency shows the price in the record's own currency and symbol, so the same
        // 10.00 reads E10.00.
        assertTrue(mHost.texts().toString(), mHost.texts().contains("E10.00"));
    }

    @Test
    public void favouritesAndSearchResultsListAllTheirRecords() {
        mHost.tap("List");
        mHost.tap("News one");
        // The button on page 21 shows the record's Text; tapping it adds the open record to
        // favourites, and back returns to the news list.
        mHost.tap("first");
        mHost.back();
        mHost.tap("News three");
        mHost.tap("third");
        mHost.back();
        mHost.tap("Favourites");
        // Only the two records added are listed; News two was never opened.
        assertEquals("[News one, News three]", mHost.texts().toString());

        // the favourites stay after a restart
        mHost.restart();
        // After the restart the app is back on page 1, so the news page is opened again before
        // Favourites.
        mHost.tap("List");
        mHost.tap("Favourites");
        assertEquals("[News one, News three]", mHost.texts().toString());

        mHost.back();
        mHost.tap("Search");
        // Search runs client_search_substring into page 23. DefaultFieldsValues gives the Search
        // field the value second, and only News two's text contains it.
        assertEquals("[News two]", mHost.texts().toString());
    }

    @Test
    public void bookListFiltersByTheFilterAndSortsByTheSortTag() {
        // The Books button is article b1, which shows the Label tag (41) of record b1, whose value
        // is Books.
        mHost.tap("Books");
        // the first filter with books is chosen; one that no book belongs to is not offered
        assertEquals("[By title, By author, Adams, Brown, Zebra book, Mango book]", mHost.texts().toString());

        // Adams is chosen first, showing Zebra and Mango, the two records in its collection, in
        // record order. Apple book belongs to no filter's collection and never shows.
        mHost.tap("By title");
        // Sorting by the Title tag puts Mango before Zebra while the Adams filter stays.
        assertEquals("[By title, By author, Adams, Brown, Mango book, Zebra book]", mHost.texts().toString());

        mHost.tap("Brown");
        // Brown's collection holds only Kiwi book.
        assertEquals("[By title, By author, Adams, Brown, Kiwi book]", mHost.texts().toString());
    }

    @Test
    public void switchPageGroupShowsTheGroupsPageAndBack() {
        mHost.tap("Group one");
        // The switch shows the page numbered 1 that carries Group 1 in place of the default one.
        assertEquals("[GROUP ONE, Group none]", mHost.texts().toString());

        mHost.tap("Group none");
        // Back in the default group, the fourth text is Group one, after List, Shop and Books.
        assertEquals("Group one", mHost.texts().get(3));

        // a cmd link names the group as its port
        mHost.command("cmd://switchpagegroup:1");
        // The cmd link gives the same page as the button with PageNumber 1.
        assertEquals("[GROUP ONE, Group none]", mHost.texts().toString());
    }
}
