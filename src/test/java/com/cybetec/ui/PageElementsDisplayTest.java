/*
 * Launches MagazineActivity against a ContentServer. The server serves a temporary copy of the
 * start content with TEMPLATE in place of its own template. The tests tap screen coordinates and
 * then read back view texts, view sizes and drawn pixel colours. setUp points Config at the server
 * and applies its settings before building the activity, so the launch already sees the server.
 * settle runs after every tap and every new intent so fetches and page rebuilds finish before an
 * assert reads the screen. tearDown destroys the activity and then stops the server.
 */
package com.cybetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetec.Config;
import com.cybetec.MagazineActivity;
import com.cybetec.model.TemplateUrl;
import com.cybetec.start.AppHost;
import com.cybetec.ui.container.view.MyWebView;
import com.cybetec.ui.coverflow.CoverFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import server.ContentServer;

/**
 * Page elements as the started app shows them from a template of its own: a scroll panel, a
 * carousel, a field and its clear button, a web page, a page with fetched data, a page locked to
 * landscape and edition buttons. Rows are 30 units high from the top, as many pixels on the 320
 * pixels wide screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PageElementsDisplayTest {

    /** A second edition of the template, served beside it. */
    private static final String EDITION_B = "devices/alarab/alarab/bbbbbbbb-0000-4000-8000-000000000002/1/published/";

    /**
     * Page 1 stacks, from y=0: the scroll panel (0-60), the carousel (60-120), the Notes field
     * (120-150), the hidden empty notice (150-180), the clear button (180-210), the web link
     * (210-240) and the button that opens page 4 (240-270). The taps aim at the middle of a band,
     * for example 225 for the web link. Page 4 has the comments count (0-30), a field (30-60) and
     * the comments button (60-90). Page 6 holds two buttons for the same edition, EDITION_B.
     */
    private static final String TEMPLATE = "<Template ID='t' Name='T' Date='2024-01-01' Width='320' Height='480'"
            + " SplashOnLoad='0' StatusBar='1' InternetPage='3'>"
            + "<Tag TagID='2' Name='Text' Type='0'/><Tag TagID='3' Name='Title' Type='0'/>"
            + "<Tag TagID='11' Name='Html' Type='4'/><Tag TagID='15' Name='Url' Type='0'/>"
            + "<_s1 T2='Row 1'/><_s2 T2='Row 2'/><_s3 T2='Row 3'/>"
            + "<_c1 T3='Card 1'/><_c2 T3='Card 2'/><_c3 T3='Card 3'/>"
            + "<_empty T3='NOTES IS EMPTY'/><_clear T3='Clear'/><_open4 T3='Comments'/>"
            + "<_web1 T15='http://web.example.com/page1.html'/><_webp T11='http://web.example.com/page1.html'/>"
            + "<_news1 _A='news1' T3='News one' _C='news'/><_t5 T3='Landscape'/>"
            + "<_edb T2='http://content-server.example/services/" + EDITION_B + "template.zip'/>"
            + "<Pages><Page ID='1' Number='1' Type='0'><Panel ID='100' Width='320' Height='480'>"
            + "<Panel ID='110' PanelType='2' Direction='2' Align='0' Width='320' Height='60'>"
            + "<Article ArticleID='s1' TagID='2' Align='0' Width='320' Height='30'/>"
            + "<Article ArticleID='s2' TagID='2' Align='0' Width='320' Height='30'/>"
            + "<Article ArticleID='s3' TagID='2' Align='0' Width='320' Height='30'/></Panel>"
            + "<Panel ID='130' PanelType='3' Direction='1' Align='0' Width='320' Height='60'>"
            + "<Article ArticleID='c1' TagID='3' Align='2' Width='100' Height='60'/>"
            + "<Article ArticleID='c2' TagID='3' Align='2' Width='100' Height='60'/>"
            + "<Article ArticleID='c3' TagID='3' Align='2' Width='100' Height='60'/></Panel>"
            + "<Article UserField='!Notes' UserFields='!Notes' Align='0' Width='320' Height='30'/>"
            + "<Article ArticleID='empty' InspectionField='!Notes' RegularVisibility='0' TagID='3' Align='0' Width='320' Height='30' BackgroundColor='#FFC0C0'/>"
            + "<Article ArticleID='clear' TagID='3' Align='0' Width='320' Height='30' ArticleType='2' Command='clear_field' UserField='!Notes'/>"
            + "<Article ArticleID='web1' TagID='15' Align='0' Width='320' Height='30' ArticleType='2' Command='internet_link_internal' Link='3'/>"
            + "<Article ArticleID='open4' TagID='3' Align='0' Width='320' Height='30' ArticleType='2' Command='open_page' Link='4'/>"
            + "</Panel></Page>"
            + "<Page ID='3' Number='3' Type='1'><Panel ID='300' Width='320' Height='480'>"
            + "<Article ArticleID='webp' TagID='11' Align='0' Width='320' Height='300'/></Panel></Page>"
            + "<Page ID='4' Number='4' Type='1'><Panel ID='400' Width='320' Height='480'>"
            + "<Article DataType='1' PlugIn='GMPlugInCommentsCount' ArticleID='news1' TagID='3' Align='0' Width='300' Height='30'/>"
            + "<Article UserField='!Notes' UserFields='!Notes' Align='0' Width='300' Height='30'/>"
            + "<Article ArticleID='news1' TagID='3' Align='0' Width='300' Height='30' ArticleType='2' Command='plugin' PlugIn='GMPlugInComments' PlugInParameter='t1'/>"
            + "</Panel></Page>"
            + "<Page ID='5' Number='5' Type='1' LockDisplay='2' StatusBar='0'><Panel ID='500' Width='320' Height='480'>"
            + "<Article ArticleID='t5' TagID='3' Align='0' Width='300' Height='40'/></Panel></Page>"
            + "<Page ID='6' Number='6' Type='0' PagingAnimation='1'><Panel ID='600' Width='320' Height='480'>"
            + "<Article ArticleID='edb' TagID='2' Align='0' Width='300' Height='30' BackgroundColor='#30A060' ArticleType='2' Command='download_edition'/>"
            + "<Article ArticleID='edb' TagID='2' Align='0' Width='300' Height='30' BackgroundColor='#A03030' ArticleType='2' Command='archive_edition'/>"
            + "</Panel></Page>"
            + "</Pages></Template>";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ContentServer mServer;
    private ActivityController<MagazineActivity> mController;

    /** The start content with this test's template in place of its own. */
    @Before
    public void setUp() throws Exception {
        // AppHost.content writes the start content under the temporary folder with TEMPLATE in it.
        // The second edition is then added beside it, with a one-page template and an empty
        // control file, so the edition buttons have something to fetch.
        Path to = AppHost.content(mFolder.newFolder("content"), TEMPLATE, null).toPath();
        Files.createDirectories(to.resolve(EDITION_B));
        Files.write(to.resolve(EDITION_B + "template.xml"), ("<Template ID='b' Name='B' Width='320' Height='480' SplashOnLoad='0'><Pages>"
                + "<Page ID='1' Number='1' Type='0'><Panel ID='100' Width='320' Height='480'/></Page></Pages></Template>").getBytes(StandardCharsets.UTF_8));
        Files.write(to.resolve(EDITION_B + "control.xml"), "<Control/>".getBytes(StandardCharsets.UTF_8));
        mServer = new ContentServer(to.toFile(), 0);
        // These calls come before buildActivity so the launch already uses the server's host for
        // its services.
        Config.setServicesHost(mServer.getHost());
        mServer.getServers().applySettings();
        // This state belongs to the class rather than to a test instance, so it is reset before
        // each launch.
        TemplateUrl.setDefaultTemplate(null);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume and makes it visible. The
        // settle that follows lets the template load.
        mController = Robolectric.buildActivity(MagazineActivity.class, launch).setup();
        settle();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mServer.stop();
    }

    @Test
    public void tapOnAScrollPanelWithoutButtonsLeavesThePageAsItIs() throws Exception {
        // y=30 lies on the line between rows 1 and 2 of the scroll panel. Both rows are still
        // shown after the tap.
        tap(160, 30);
        assertTrue(texts().containsAll(List.of("Row 1", "Row 2")));
    }

    @Test
    public void carouselShowsTheSelectedCardInTheMiddleAndATapBesideItSelectsTheNeighbour() throws Exception {
        // The test reads the selected card at child index 2. Its left edge must equal half the
        // free width: a 100-wide card in a 320-wide flow starts at 110.
        CoverFlow flow = AppHost.views(root(), CoverFlow.class).get(0);
        assertEquals(3, flow.getChildCount());
        View front = flow.getChildAt(2);
        assertEquals("Card 1", AppHost.views(front, TextView.class).get(0).getText().toString());
        assertEquals((flow.getWidth() - front.getWidth()) / 2, front.getLeft());

        // nothing lies before the first card: a tap left of it keeps it
        tap(40, 90);
        assertEquals("Card 1", AppHost.views(flow.getChildAt(2), TextView.class).get(0).getText().toString());
        // x=280 is to the right of the centred card (110-210 in that example), so this tap selects
        // the next card.
        tap(280, 90);
        assertEquals("Card 2", AppHost.views(flow.getChildAt(2), TextView.class).get(0).getText().toString());
    }

    @Test
    public void internalLinkShowsTheWebPageAtItsNodeSize() throws Exception {
        // y=225 taps web1, which opens page 3. The web view there must take its article's size of
        // 320 by 300.
        tap(160, 225);
        MyWebView web = AppHost.views(root(), MyWebView.class).get(0);
        assertNotNull(web);
        assertEquals(320, web.getWidth());
        assertEquals(300, web.getHeight());
    }

    @Test
    public void rebuiltPageShowsTheDataItFetchesAtOnce() throws Exception {
        // y=255 taps the button that opens page 4, whose first row shows the fetched comments
        // count.
        tap(160, 255);
        // the comments server's count for an article without comments
        assertTrue(texts().toString(), texts().contains("0"));

        // a comment added: the page is built again and fetches the count again
        tap(160, 45);
        ((EditText) root().findFocus()).append("Nice");
        tap(160, 75);
        assertTrue(texts().toString(), texts().contains("1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clearFieldEmptiesTheFocusedEditBox() throws Exception {
        // x=310, y=165 lies in the empty-notice row (150-180). While Notes is empty, that pixel
        // shows the notice's #FFC0C0 background.
        assertEquals(0xFFFFC0C0, colourAt(310, 165));
        // y=135 focuses the Notes field. The settle after append lets the notice react to the new
        // text.
        tap(160, 135);
        EditText edit = (EditText) root().findFocus();
        edit.append("Hello");
        settle();
        assertFalse(texts().contains("NOTES IS EMPTY"));
        // the hidden article draws no background either
        assertNotEquals(0xFFFFC0C0, colourAt(310, 165));

        // y=195 is the clear button bound to !Notes. The field empties, and the notice and its
        // background show again.
        tap(160, 195);
        assertEquals("", edit.getText().toString());
        assertTrue(texts().contains("NOTES IS EMPTY"));
        assertEquals(0xFFFFC0C0, colourAt(310, 165));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editionButtonsShowTheNewStateAsSoonAsThePageIsBuiltAgain() throws Exception {
        // A new intent carrying EXTRA_COMMAND opens page 6 in the activity that is already
        // running.
        mController.newIntent(new Intent(mController.get(), MagazineActivity.class)
                .putExtra(MagazineActivity.EXTRA_COMMAND, "cmd://openpage:6"));
        settle();
        // the page came with the flip, whose animation its view keeps after the end: removed, it
        // draws one more frame
        assertEquals(0xFF30A060, colourAt(310, 15));

        // downloaded: the archive button takes the download button's place
        tap(160, 15);
        assertEquals(0xFFA03030, colourAt(310, 15));
        tap(160, 15);
        assertEquals(0xFF30A060, colourAt(310, 15));
    }

    @Test
    public void pageLockedToLandscapeOpensWhenTheDeviceHasTurnedWithoutRestart() throws Exception {
        MagazineActivity activity = mController.get();
        mController.newIntent(new Intent(activity, MagazineActivity.class)
                .putExtra(MagazineActivity.EXTRA_COMMAND, "cmd://openpage:5"));
        settle();
        // The lock requests landscape, but until the configuration changes, page 5's text is not
        // shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(texts().contains("Landscape"));

        // the device turns as asked
        RuntimeEnvironment.setQualifiers("+land");
        // setQualifiers alone changes only the resources; configurationChange delivers the new
        // configuration to the activity. assertSame then requires that the same activity handled
        // it without being recreated.
        mController.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        settle();
        assertSame(activity, mController.get());
        assertTrue(texts().toString(), texts().contains("Landscape"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    /** Runs the main looper until it and the background threads have been quiet for a while. */
    private void settle() throws InterruptedException {
        // Counts passes in a row in which the main looper was already idle before idle() ran. Ten
        // such passes, 50 ms apart, end the wait after about half a second of quiet. The 20-second
        // limit ends it in any case.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            // isIdle is read before idle(), so a pass that had tasks to run resets the count, and
            // work posted from background threads extends the wait.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(50);
        }
    }

    private void tap(float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Down and up are sent to the decor view 50 ms apart in event time. The looper is drained
        // between them so that work posted on down runs before up arrives.
        root().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        root().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The colour that the screen shows at x, y. */
    private int colourAt(int x, int y) {
        // The whole decor view is drawn through AppHost.draw into a bitmap of the same size, and
        // one ARGB pixel is read from it. A point outside the view makes getPixel throw.
        Bitmap bitmap = Bitmap.createBitmap(root().getWidth(), root().getHeight(), Bitmap.Config.ARGB_8888);
        AppHost.draw(root(), new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** The texts of the shown views. */
    private List<String> texts() {
        return AppHost.texts(root());
    }

    private View root() {
        return mController.get().getWindow().getDecorView();
    }
}
