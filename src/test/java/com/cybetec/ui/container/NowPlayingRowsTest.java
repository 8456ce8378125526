/*
 * Adds an audio tag and two songs in the songs collection to the start content's template, and
 * replaces its pages with a playlist page. It then taps a song row and the Next button. After each
 * step, each indicator is drawn to a bitmap and one pixel is checked to see whether it drew. The
 * player shadow reports every source as 60 seconds long, so both song addresses can be prepared.
 */
package com.cybetec.ui.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cybetec.media1.MediaManager;
import com.cybetec.start.AppHost;
import com.cybetec.ui.container.view.ViewNowPlaying;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of list rows copied per record, each with a now-playing indicator, and an article that
 * shows the play item: the indicator draws in the row that plays only, and both follow play_next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowPlayingRowsTest {

    /**
     * TC puts both songs in the songs collection that the list reads through its Collections
     * attribute. T7 is their audio address under the Audio tag 7, and _next gives the Next button
     * its text.
     */
    private static final String HEAD = "<Tag TagID=\"7\" Name=\"Audio\" Type=\"3\"/>"
            + "<_s1 TC=\"songs\" T3=\"Song one\" T7=\"http://media.test/s1.mp3\"/>"
            + "<_s2 TC=\"songs\" T3=\"Song two\" T7=\"http://media.test/s2.mp3\"/>"
            + "<_next T3=\"Next\"/>";

    /**
     * Panel 101 copies its row article once per song, and each row plays its own record and holds
     * an indicator. The DataType 13 article shows the play item's title, so the playing song's
     * title is shown twice.
     */
    private static final String PAGES = "<Page ID=\"1\" Number=\"1\" Type=\"0\"><Panel ID=\"100\" Width=\"320\" Height=\"480\">"
            + "<Panel ID=\"101\" PanelType=\"2\" PagingStyle=\"1\" Direction=\"2\" Align=\"0\" Width=\"320\" Height=\"100\">"
            + "<Article DataType=\"4\" Collections=\"songs\" TagID=\"7\" ArticleType=\"2\" Command=\"play_background\" Align=\"0\" Width=\"320\" Height=\"40\">"
            + "<Article TagID=\"3\" FontStyle=\"1\" Align=\"2\" Width=\"280\" Height=\"40\"/>"
            + "<Article ArticleType=\"3\" IndicatorType=\"6\" FontStyle=\"1\" Align=\"2\" Width=\"40\" Height=\"40\"/>"
            + "</Article></Panel>"
            + "<Article DataType=\"13\" TagID=\"3\" FontStyle=\"1\" Align=\"0\" Width=\"320\" Height=\"40\"/>"
            + "<Article ArticleID=\"next\" TagID=\"3\" FontStyle=\"1\" ArticleType=\"2\" Command=\"play_next\" Align=\"0\" Width=\"320\" Height=\"40\"/>"
            + "</Panel></Page>";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private AppHost mHost;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.stop();
        }
    }

    @Test
    public void theIndicatorDrawsInThePlayingRowOnlyAndMovesWithPlayNext() throws Exception {
        String xml = new String(Files.readAllBytes(new File(AppHost.CONTENT, AppHost.PUBLISHED + "template.xml").toPath()), StandardCharsets.UTF_8);
        // Keeps the template before <Pages>, inserts HEAD there, and drops the original pages up
        // to </Pages>. That closing tag stays, because the last substring starts at it.
        xml = xml.substring(0, xml.indexOf("<Pages>")) + HEAD + "<Pages>" + PAGES + xml.substring(xml.indexOf("</Pages>"));
        mHost = new AppHost(AppHost.content(mFolder.newFolder("content"), xml, null));
        // A provider answers for every data source, so no song address has to be registered one by
        // one.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        mHost.start();
        View root = mHost.activity().getWindow().getDecorView();
        // Before any tap neither row's indicator draws.
        assertEquals("[false, false]", drawn(root).toString());

        mHost.tap("Song one");
        // Playing is keyed by the record name without its underscore.
        assertTrue(MediaManager.getInstance().isPlaying("s1"));
        assertEquals("[true, false]", drawn(root).toString());
        // One "Song one" is its row and the other the play-item article.
        assertEquals(2, Collections.frequency(mHost.texts(), "Song one"));

        // the next item plays: the page showing it is built again
        mHost.tap("Next");
        assertTrue(MediaManager.getInstance().isPlaying("s2"));
        assertEquals("[false, true]", drawn(root).toString());
        // After play_next the play-item article shows Song two, so Song one appears only in its
        // row.
        assertEquals(1, Collections.frequency(mHost.texts(), "Song one"));
        assertEquals(2, Collections.frequency(mHost.texts(), "Song two"));
    }

    /** For each indicator in the order of its rows, whether it draws its bars. */
    private static List<Boolean> drawn(View root) {
        List<Boolean> result = new ArrayList<Boolean>();
        for (ViewNowPlaying indicator : AppHost.views(root, ViewNowPlaying.class)) {
            Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
            indicator.draw(new Canvas(bitmap));
            // A pixel two above the bottom at the middle is transparent (0) unless a bar covers
            // it.
            result.add(bitmap.getPixel(indicator.getWidth() / 2, indicator.getHeight() - 2) != 0);
        }
        return result;
    }
}
