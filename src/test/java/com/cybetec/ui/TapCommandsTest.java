package com.cybetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.module.application.Preferences;
import com.cybetec.start.AppHost;
import com.cybetec.ui.container.scroll.HorizontalScrollContainer;
import com.cybetec.ui.container.scroll.VerticalScrollContainer;
import com.cybetec.ui.dialog.ImageViewer;
import com.cybetec.ui.dialog.SelectDialog;
import com.cybetec.util.device.PermissionsChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Commands that taps run, from the app's start on a template of the test's own: select_animation,
 * client, server and web search, the image viewer and the photo pick, a flipper's and a carousel's
 * scroll buttons; and drags that turn a flipper and page to a sibling page.
 */
@RunWith(RobolectricTestRunner.class)
public class TapCommandsTest {

    /**
     * Articles show the T3 text of the record that their ArticleID names with a leading
     * underscore, and the tests tap them by that text. Most pages stack rows from the top at the
     * Heights given here, so the fixed tap and drag points in the tests depend on these Width,
     * Height and Margin values. Changing a size moves those targets.
     */
    private static final String TEMPLATE = "<?xml version='1.0' encoding='utf-8'?>"
            + "<Template ID='t22' Name='Taps' Width='320' Height='480' SplashOnLoad='0' StatusBar='1'>"
            + "<Tag TagID='2' Name='Text' Type='0'/><Tag TagID='3' Name='Title' Type='0'/><Tag TagID='5' Name='Picture' Type='1'/>"
            + "<Style StyleID='1' Name='Body' Size='14' Color='#000000'/>"
            + "<_fade T3='Fade animation'/><_scroll T3='Scroll animation'/>"
            + "<_lcs T3='Client search sub'/><_lca T3='Client search word start'/><_lsa T3='Server search *'/>"
            + "<_lweb T2='http://www.example.com/search?q=!Search'/><_res T3='Results'/>"
            + "<_fav1 T3='Fav one' _C='news~0'/><_fav2 T3='Fav two' _C='news~1'/><_other T3='Unfavoured three' _C='news~2'/>"
            + "<_gal T3='Gallery' T5='c0ffee01:64:64:1'/>"
            + "<_f1 T3='Flip one'/><_f2 T3='Flip two'/><_fr T3='Flip right'/><_fl T3='Flip left'/>"
            + "<_c1 T3='Card one'/><_c2 T3='Card two'/><_cr T3='Cards right'/><_p60 T3='Page sixty'/><_p61 T3='Page sixty-one'/><_end T3='End'/>"
            + "<Pages>"
            + "<Page ID='1' Number='1' Type='0'><Panel ID='100' Width='320' Height='480'>"
            + "<Article ArticleID='scroll' TagID='3' FontStyle='1' Width='300' Height='40' ArticleType='2' Command='select_animation' AnimationTap='Scroll'/>"
            + "<Article ArticleID='fade' TagID='3' FontStyle='1' Width='300' Height='40' ArticleType='2' Command='select_animation' AnimationTap='Fade'/>"
            + "</Panel></Page>"
            + "<Page ID='30' Number='30' Type='0'><Panel ID='3000' Width='320' Height='480'>"
            + "<Article UserField='!Search' UserFields='!Search' FontStyle='1' Width='320' Height='40'/>"
            + "<Article ArticleID='lcs' TagID='3' FontStyle='1' Width='320' Height='40' ArticleType='2' Command='client_search_substring' Link='31'/>"
            + "<Article ArticleID='lca' TagID='3' FontStyle='1' Width='320' Height='40' ArticleType='2' Command='client_search_asterisk' Link='31'/>"
            + "<Article ArticleID='lsa' TagID='3' FontStyle='1' Width='320' Height='40' ArticleType='2' Command='server_search_asterisk' Link='31'/>"
            + "<Article ArticleID='lweb' TagID='2' FontStyle='1' Width='320' Height='40' BackgroundColor='#3060C0' ArticleType='2' Command='web_search'/>"
            + "</Panel></Page>"
            + "<Page ID='31' Number='31' Type='1'><Panel ID='3100' Width='320' Height='480' BackgroundColor='#FFFFFF'>"
            + "<Article ArticleID='res' TagID='3' FontStyle='1' Width='300' Height='30'/>"
            + "<Panel ID='3110' PanelType='2' PagingStyle='1' Direction='2' ScrollType='0' Width='300' Height='200'>"
            + "<Article DataType='9' TagID='3' FontStyle='1' Width='300' Height='30'/></Panel>"
            + "</Panel></Page>"
            + "<Page ID='40' Number='40' Type='0'><Panel ID='4000' Width='320' Height='480'>"
            + "<Article ArticleID='gal' TagID='5' Width='64' Height='64' ArticleType='2' Command='open_gallery'/>"
            + "<Article UserField='!Photo' UserFields='!Photo' InputType='1' FontStyle='1' Width='320' Height='60'/>"
            + "</Panel></Page>"
            + "<Page ID='50' Number='50' Type='0'><Panel ID='5000' Direction='2' Width='320' Height='480'>"
            + "<Panel ID='510' PanelType='1' Direction='1' Align='0' Width='320' Height='40'>"
            + "<Article ArticleID='f1' TagID='3' FontStyle='1' Align='2' Width='320' Height='40'/>"
            + "<Article ArticleID='f2' TagID='3' FontStyle='1' Align='2' Width='320' Height='40'/></Panel>"
            + "<Panel ID='520' PanelType='3' Direction='1' Align='0' Width='320' Height='40'>"
            + "<Article ArticleID='c1' TagID='3' FontStyle='1' Align='2' Width='100' Height='40'/>"
            + "<Article ArticleID='c2' TagID='3' FontStyle='1' Align='2' Width='100' Height='40' ArticleType='2' Command='open_page' Link='61'/></Panel>"
            + "<Article ArticleID='fr' TagID='3' FontStyle='1' Align='0' Width='300' Height='40' ArticleType='2' Command='scroll_panel_right' Link='510'/>"
            + "<Article ArticleID='fl' TagID='3' FontStyle='1' Align='0' Width='300' Height='40' ArticleType='2' Command='scroll_panel_left' Link='510'/>"
            + "<Article ArticleID='cr' TagID='3' FontStyle='1' Align='0' Width='300' Height='40' ArticleType='2' Command='scroll_panel_right' Link='520'/>"
            + "<Article ArticleID='end' TagID='3' FontStyle='1' Align='0' Width='300' Height='40' Margin='0;400;0;0'/>"
            + "</Panel></Page>"
            + "<Page ID='70' Number='70' Type='0'><Panel ID='7000' Direction='2' Width='320' Height='480'>"
            + "<Article ArticleID='p60' TagID='3' FontStyle='1' Align='0' Width='300' Height='40'/>"
            + "<Panel ID='710' PanelType='1' Direction='2' Align='0' Width='320' Height='40'>"
            + "<Article ArticleID='f1' TagID='3' FontStyle='1' Align='2' Width='320' Height='40'/>"
            + "<Article ArticleID='f2' TagID='3' FontStyle='1' Align='2' Width='320' Height='40'/></Panel>"
            + "<Article ArticleID='end' TagID='3' FontStyle='1' Align='0' Width='300' Height='40' Margin='0;500;0;0'/>"
            + "</Panel></Page>"
            + "<Page ID='80' Number='80' Type='0'><Panel ID='8000' Direction='1' Width='320' Height='480'>"
            + "<Panel ID='810' PanelType='1' Direction='1' Align='2' Width='200' Height='40'>"
            + "<Article ArticleID='f1' TagID='3' FontStyle='1' Align='2' Width='200' Height='40'/>"
            + "<Article ArticleID='f2' TagID='3' FontStyle='1' Align='2' Width='200' Height='40'/></Panel>"
            + "<Article ArticleID='end' TagID='3' FontStyle='1' Align='2' Width='300' Height='40'/>"
            + "</Panel></Page>"
            + "<Page ID='60' Number='60' Type='0' CachePages='1'><Panel ID='6000' Width='320' Height='480'>"
            + "<Article ArticleID='p60' TagID='3' FontStyle='1' Width='300' Height='40'/></Panel></Page>"
            + "<Page ID='61' Number='61' Type='0'><Panel ID='6100' Width='320' Height='480'>"
            + "<Article ArticleID='p61' TagID='3' FontStyle='1' Width='300' Height='40'/></Panel></Page>"
            + "</Pages></Template>";

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the content one test
     * serves never reaches another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Created in setUp and stopped in tearDown, so each test drives a host of its own.
     */
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        // the content server's own content, with this test's template in place of its template
        mHost = new AppHost(AppHost.content(mFolder.getRoot(), TEMPLATE, null));
        // Shows page 1 first, so the first test can tap its Fade button without opening a page.
        mHost.start();
    }

    @After
    public void tearDown() {
        // As an @After method it runs after failing tests too, so no started host is left behind.
        mHost.stop();
    }

    @Test
    public void selectAnimationChoosesTheTappedAnimationByItsName() {
        // Checked before the tap, so the next assertion proves that the tap replaced Scroll with
        // the tapped article's AnimationTap value.
        assertEquals("Scroll", Preferences.getInstance().getSelectedAnimation());
        mHost.tap("Fade animation");
        assertEquals("Fade", Preferences.getInstance().getSelectedAnimation());
    }

    @Test
    public void clientSearchListsRecordsWithAWordStartingWithTheSearchTextOrHoldingIt() {
        // Every search button on page 30 links to page 31, where the matching records are listed
        // under the Results title.
        mHost.command("cmd://openpage:30");
        // With "fav", Fav one and Fav two have a word that starts with the text, but Unfavoured
        // three holds it only inside a word, so the word-start search must leave the third out.
        search("fav", "Client search word start");
        List<String> texts = mHost.texts();
        assertTrue(texts.toString(), texts.contains("Fav one") && texts.contains("Fav two"));
        assertFalse(texts.toString(), texts.contains("Unfavoured three"));

        // Back to page 30, so the same text can go through the substring search, which must also
        // list Unfavoured three.
        mHost.back();
        search("fav", "Client search sub");
        assertTrue(mHost.texts().toString(), mHost.texts().contains("Unfavoured three"));
    }

    @Test
    public void aBlankSearchFieldOpensNoResults() {
        mHost.command("cmd://openpage:30");
        // A text of only spaces must not open page 31, so its Results title must be absent.
        search("  ", "Client search word start");
        assertFalse(mHost.texts().toString(), mHost.texts().contains("Results"));
    }

    @Test
    public void serverSearchWithAsteriskListsRecordsWithAWordStartingWithTheSearchText() {
        mHost.command("cmd://openpage:30");
        // Upper case "FAV" still finds titles that start with "Fav", so the server search ignores
        // case but still needs a word start.
        search("FAV", "Server search *");
        List<String> texts = mHost.texts();
        assertTrue(texts.toString(), texts.contains("Fav one") && texts.contains("Fav two"));
        assertFalse(texts.toString(), texts.contains("Unfavoured three"));
    }

    @Test
    public void webSearchOpensTheAddressWithTheSearchTextInIt() {
        mHost.command("cmd://openpage:30");
        // The field is set straight on the singleton, not typed, before the web search row is
        // tapped.
        FieldManager.getInstance().setFieldValue(FieldName.SEARCH, "old books");
        // the web search row: the fifth of 40 pixels
        mHost.tap(160, 180);
        // The started intent's data is the _lweb address with !Search replaced by the field text,
        // and the space in "old books" encoded as %20.
        Intent started = shadowOf(mHost.activity()).getNextStartedActivity();
        assertEquals("http://www.example.com/search?q=old%20books", started.getDataString());
    }

    @Test
    public void aTapOnTheGalleryPictureOpensTheImageViewer() {
        mHost.command("cmd://openpage:40");
        // The picture is the first article of page 40 and 64 pixels high, so y 32 is its middle.
        mHost.tap(160, 32);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // String.valueOf puts the dialog, or null, into the failure message.
        assertTrue(String.valueOf(dialog), dialog instanceof ImageViewer && dialog.isShowing());
    }

    @Test
    public void thePhotoFieldPicksFromTheGalleryAndHoldsThePickedPicture() {
        // Granted to the application before the photo field is tapped, so the choice dialog is
        // opened with the storage permission in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsChecker.STORAGE);
        mHost.command("cmd://openpage:40");
        // The photo field follows the 64-pixel picture and is 60 pixels high, so it covers 64 to
        // 124 and y 94 is its middle.
        mHost.tap(160, 94);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof SelectDialog && dialog.isShowing());

        // the first choice is the gallery
        View gallery = ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        gallery.performClick();
        // Runs the work the click posted, so the pick intent has been started before it is read.
        mHost.settle();
        Intent pick = shadowOf(mHost.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A cancelled result with no data must leave the photo field null.
        shadowOf(mHost.activity()).receiveResult(pick, Activity.RESULT_CANCELED, null);
        mHost.settle();
        assertNull(FieldManager.getInstance().getCommonField(FieldName.PHOTO).getString());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // An OK result carries the picked image in its data, and the field must then hold that URI
        // as a string.
        shadowOf(mHost.activity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        mHost.settle();
        assertEquals(picked.toString(), FieldManager.getInstance().getCommonField(FieldName.PHOTO).getString());
    }

    @Test
    public void thePhotoFieldsCameraWritesThroughTheProvidersUriAndHoldsTheCapture() throws Exception {
        // Granted before the tap, as in the gallery test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsChecker.STORAGE);
        mHost.command("cmd://openpage:40");
        mHost.tap(160, 94);
        // the second choice is the camera
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // Lets the click's posted work start the capture intent before it is read.
        mHost.settle();
        Intent capture = shadowOf(mHost.activity()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // the camera writes the picture through the content URI that it is given
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content URI of the app's own provider authority, not a file path.
        assertEquals("com.cybetec.provider", output.getAuthority());
        // The test acts as the camera and writes three bytes through the resolver to the URI that
        // the intent carries.
        OutputStream out = mHost.activity().getContentResolver().openOutputStream(output);
        out.write(new byte[] {1, 2, 3});
        out.close();

        // The result has no data, so the field can only come from the output URI handed out before
        // the capture.
        shadowOf(mHost.activity()).receiveResult(capture, Activity.RESULT_OK, null);
        mHost.settle();
        // The field holds a URI string whose path names the file behind the provider's URI.
        File photo = new File(Uri.parse(FieldManager.getInstance().getCommonField(FieldName.PHOTO).getString()).getPath());
        // the fields outlive the test: empty again for the next ones
        FieldManager.getInstance().getCommonField(FieldName.PHOTO).clear();
        // The same name and the 3 bytes written show that the field names the very file the camera
        // wrote.
        assertEquals(output.getLastPathSegment(), photo.getName());
        assertEquals(3, photo.length());
    }

    @Test
    public void aFlipperWithNoScrollTypeShowsItsFirstPageAndItsScrollButtonsTurnIt() {
        // Panel 510 has no ScrollType attribute, and it must still open on its first page, Flip
        // one.
        mHost.command("cmd://openpage:50");
        assertTrue(mHost.texts().toString(), mHost.texts().contains("Flip one"));
        // Flip right's scroll_panel_right command links to 510, the flipper's panel ID, so that
        // flipper turns.
        mHost.tap("Flip right");
        assertShows("Flip two", "Flip one");
        mHost.tap("Flip left");
        assertShows("Flip one", "Flip two");
    }

    @Test
    public void aDragOnAFlipperTurnsItTheFingersWay() {
        mHost.command("cmd://openpage:50");
        // the flipper is the first row, 40 pixels high, of a page that scrolls up and down
        mHost.swipe(250, 10, 50, 10, 10);
        // A 200-pixel drag to the left, inside the flipper row, turns it to its second page.
        assertShows("Flip two", "Flip one");
        // A drag to the right in the same row turns it back.
        mHost.swipe(50, 30, 250, 30, 10);
        assertShows("Flip one", "Flip two");
    }

    @Test
    public void aDragOnAFlipperInAPageThatScrollsTheSameWayTurnsTheFlipperAndLeavesThePage() {
        // page 70 scrolls up and down, its flipper turns up and down; page 80 and its flipper turn sideways
        mHost.command("cmd://openpage:70");
        // the flipper is the second row, 40 to 80
        mHost.swipe(160, 75, 160, 5, 10);
        // The upward drag from 75 to 5 starts in the flipper row and turns it to Flip two.
        assertShows("Flip two", "Flip one");
        // Page 70 is taller than the screen: 40 plus 40 plus End's 500 margin and 40 height is 620
        // against 480. A scrollY of 0 shows the same drag left the page where it was.
        View page = AppHost.views(mHost.activity().getWindow().getDecorView(), VerticalScrollContainer.class).get(0);
        assertEquals(0, page.getScrollY());
        // A downward drag from 45 to 115 starts in the flipper row and turns it back.
        mHost.swipe(160, 45, 160, 115, 10);
        assertShows("Flip one", "Flip two");

        // Page 80 and its flipper both run sideways, and its rows total 200 plus 300, wider than
        // the 320 screen.
        mHost.command("cmd://openpage:80");
        // The drag from x 190 to x 10 starts in the 200-pixel flipper at the page's left.
        mHost.swipe(190, 20, 10, 20, 10);
        assertShows("Flip two", "Flip one");
        page = AppHost.views(mHost.activity().getWindow().getDecorView(), HorizontalScrollContainer.class).get(0);
        // A scrollX of 0 shows that the sideways drag turned the flipper and not the page.
        assertEquals(0, page.getScrollX());
    }

    @Test
    public void aCarouselsScrollButtonBringsItsNextCardToTheFront() {
        mHost.command("cmd://openpage:50");
        // Cards right links to 520, the carousel, so Card two, whose open_page command links to
        // 61, comes to the front.
        mHost.tap("Cards right");
        // a tap on the carousel's middle (its second row) reaches the card in front, which opens page 61
        mHost.tap(160, 60);
        // Page 61's text shows and page 50's flipper text is gone, so the front card's command
        // ran.
        assertShows("Page sixty-one", "Flip one");
    }

    @Test
    public void aDragPagesToTheSiblingPageThatCachePagesBuiltAhead() {
        mHost.command("cmd://openpage:60");
        // A leftward drag of 280 pixels across the middle of page 60, which builds its sibling
        // page 61 ahead through CachePages.
        mHost.swipe(300, 240, 20, 240, 10);
        // the page dragged away is gone; its sibling shows
        assertShows("Page sixty-one", "Page sixty");
    }

    /** The shown texts hold shown and not gone. */
    private void assertShows(String shown, String gone) {
        List<String> texts = mHost.texts();
        // One assertion for both conditions, so its message lists every shown text when either
        // fails.
        assertTrue(texts.toString(), texts.contains(shown) && !texts.contains(gone));
    }

    /** Puts the text in the search field, then taps the search button. */
    private void search(String text, String button) {
        // The field is set before the tap, so the button's command reads this text when it runs.
        FieldManager.getInstance().setFieldValue(FieldName.SEARCH, text);
        mHost.tap(button);
    }
}
