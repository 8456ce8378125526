/*
 * Serves a one-page template and a control file from a temporary folder and checks how texts that
 * name fields are filled. !Price takes the record's own price as written, !FinalPrice takes the
 * cart total with its currency symbol, and a text with no field shows unchanged. Adding product p1
 * through its add_to_cart button, then the message page's back button, changes the total that the
 * page shows.
 */
package com.cybetec.start;

import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Texts of records that name fields: the words of the record's text show with the fields' values in
 * place of their names, the cart's total following the cart; a text with no field shows as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldTextsTest {

    /**
     * Attributes appended to the button articles. Unlike TEXT, they carry ArticleType and leave
     * the TagID to each article.
     */
    private static final String BUTTON = " FontStyle=\"1\" Align=\"0\" Width=\"300\" Height=\"30\" ArticleType=\"2\"";
    private static final String TEXT = " TagID=\"3\" FontStyle=\"1\" Align=\"0\" Width=\"300\" Height=\"30\"";

    private static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<Template ID=\"demo-1\" Name=\"Fields\" Date=\"2024-01-01\" Width=\"320\" Height=\"480\" SplashOnLoad=\"0\" Currency=\"USD\">"
            + "<Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"12\" Name=\"Message\" Type=\"0\"/>"
            + "<Tag TagID=\"16\" Name=\"MsgPage\" Type=\"0\"/><Tag TagID=\"17\" Name=\"Price\" Type=\"0\"/><Tag TagID=\"18\" Name=\"SKU\" Type=\"0\"/>"
            + "<Style StyleID=\"1\" Name=\"Body\" Size=\"14\" Color=\"#202020\"/><Currency Code=\"USD\" Symbol=\"$\" Rate=\"1\"/>"
            + "<_price _3=\"Costs !Price today\" _17=\"1.50\"/><_total _3=\"Total: !FinalPrice\"/><_plain _3=\"A plain text\"/>"
            + "<_m1 _A=\"!M1059\" _12=\"Added\" _16=\"90\"/>"
            + "<Pages><Page ID=\"1\" Number=\"1\" Type=\"0\"><Panel ID=\"100\" Width=\"320\" Height=\"480\">"
            + "<Article ArticleID=\"p1\" TagID=\"3\"" + BUTTON + " Command=\"add_to_cart\"/>"
            + "<Article ArticleID=\"price\" UserFields=\"!Price\"" + TEXT + "/>"
            + "<Article ArticleID=\"total\" UserFields=\"!FinalPrice\"" + TEXT + "/>"
            + "<Article ArticleID=\"plain\"" + TEXT + "/>"
            + "</Panel></Page>"
            + "<Page ID=\"90\" Number=\"90\" Type=\"1\"><Panel ID=\"900\" Width=\"320\" Height=\"480\">"
            + "<Article TagID=\"12\"" + BUTTON + " Command=\"back_page\"/></Panel></Page>"
            + "</Pages></Template>";

    /**
     * Holds product p1 with title, price and SKU, so the page's first article, whose ArticleID is
     * p1, shows Product one and adds that product to the cart.
     */
    private static final String CONTROL = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Control>"
            + "<_p1 _3=\"Product one\" _17=\"9.90\" _18=\"SKU-1\"/></Control>";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private AppHost mHost;

    @After
    public void tearDown() {
        // mHost stays null if the test fails before assigning it, and stop is skipped then.
        if (mHost != null) {
            mHost.stop();
        }
    }

    @Test
    public void aRecordsTextShowsItsWordsWithTheFieldsValues() throws Exception {
        mHost = new AppHost(AppHost.content(mFolder.newFolder("content"), TEMPLATE, CONTROL));
        mHost.start();
        // The cart is still empty, so !FinalPrice shows $0.00, while !Price shows the record's
        // 1.50 with no symbol.
        assertEquals("[Product one, Costs 1.50 today, Total: $0.00, A plain text]", mHost.texts().toString());

        mHost.tap("Product one");
        // Adding p1 opens message page 90, whose back button reads Added. Tapping it returns to
        // page 1, where the total is now p1's 9.90.
        mHost.tap("Added");
        assertEquals("[Product one, Costs 1.50 today, Total: $9.90, A plain text]", mHost.texts().toString());
    }
}
