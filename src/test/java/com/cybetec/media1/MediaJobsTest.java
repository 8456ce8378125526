package com.cybetec.media1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.epub.EpubBook;
import com.cybetec.epub.EpubWebView;
import com.cybetec.epub.EpubUrl;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.media.AudioView;
import com.cybetec.media.PlaylistVideoActivity;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.Preferences;
import com.cybetec.plugin.GMPlugInVideoWatchLimit;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.start.AppHost;
import com.cybetec.ui.container.view.ViewAudio;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Media jobs from the app's start on content of the test's own: books (EPUB) and PDF documents
 * downloaded and read, tap sounds, full-screen video, the songs playlist, media downloads and the
 * video watch limit. Rows of the pages are 30 pixels high from the top.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /**
     * Folder under the content root where startOn places the PDF that page 7 must find.
     */
    private static final String GUID = "devices/alarab/alarab/ea004d37-2fca-4443-adea-cb26faad6799/";
    /**
     * Base URL of the media items; startOn writes files of the same names under media/ in the
     * content root.
     */
    private static final String MEDIA = "http://media.example.com/services/media/";
    /**
     * Shared start of a 320 × 30 command button; callers append the quoted command name.
     */
    private static final String BUTTON = "TagID='3' Width='320' Height='30' BackgroundColor='#3060C0' ArticleType='2' Command=";

    /** With watchLimits (the watch limit slider's choices) the video page has the slider. */
    private static String template(String watchLimits) {
        return "<?xml version='1.0' encoding='utf-8'?>"
                + "<Template ID='m23' Name='Media' Width='320' Height='480' SplashOnLoad='0' StatusBar='1' MessageFlashPage='20' MessageOKPage='21' MessageOKCancelPage='22'>"
                + "<Tag TagID='1' Name='Page' Type='0'/><Tag TagID='3' Name='Title' Type='0'/><Tag TagID='6' Name='Video' Type='2'/>"
                + "<Tag TagID='7' Name='Audio' Type='3'/><Tag TagID='12' Name='Message' Type='0'/><Tag TagID='40' Name='Epub' Type='0'/>"
                + "<Tag TagID='41' Name='Pdf' Type='8'/><Tag TagID='42' Name='Book' Type='9'/>"
                + "<Style StyleID='1' Name='Body' Size='12' Color='#000000'/>"
                + "<_song1 TC='songs' T3='One' T7='" + MEDIA + "song1.mp3'/><_song2 TC='songs' T3='Two' T7='" + MEDIA + "song2.mp3'/>"
                + "<_song3 TC='songs' T3='Three' T7='" + MEDIA + "song3.mp3'/><_song4 T3='Lost' T7='" + MEDIA + "song4.mp3'/>"
                + "<_snd T3='Sound' T7='" + MEDIA + "click.mp3'/><_vid1 T3='V1' T6='" + MEDIA + "video1.mp4'/><_vid2 T3='V2' T6='" + MEDIA + "video2.mp4'/>"
                + "<_book T40='http://media.example.com/services/books/demo.epub'/><_nobook T40='http://media.example.com/services/books/none.epub'/>"
                + "<_ch2 T1='2' T3='Chapter two'/><_doc T41='d0c00001:320:300:1'/>"
                + "<_m1 TA='!M1046' T12='Limit reached'/><_m2 TA='!M1049' T12='Remove?'/><_m3 TA='!M1001' T12='Download failed'/>"
                + "<_m4 TA='!M1044' T12='Opening'/><_m5 TA='!M1045' T12='Styling'/><_m6 TA='!M1047' T12='Started'/><_ok T3='OK'/>"
                + "<Pages>"
                + "<Page ID='1' Number='1' Type='0'><Panel ID='100' Width='320' Height='480'/></Page>"
                + "<Page ID='2' Number='2' Type='1'><Panel ID='200' Width='320' Height='480' Collection='songs'>"
                + "<Article ArticleID='song1' TagID='7' Width='320' Height='30' ArticleType='2' Command='play_foreground'/>"
                + "<Article ArticleID='song3' TagID='7' Width='320' Height='30' ArticleType='2' Command='play_background'/>"
                + "<Article " + BUTTON + "'play_next'/><Article " + BUTTON + "'player_seek_to_start'/>"
                + "<Article ArticleID='snd' TagID='3' Width='320' Height='30' ArticleType='2' SoundTap='snd'/>"
                + "<Article ArticleID='song1' TagID='7' Width='320' Height='30' ArticleType='2' Command='download_media'/>"
                + "<Article ArticleID='song1' TagID='7' Width='320' Height='30' ArticleType='2' Command='delete_downloaded_media'/>"
                + "<Article ArticleID='song4' TagID='7' Width='320' Height='30' ArticleType='2' Command='download_media'/>"
                + "</Panel></Page>"
                + "<Page ID='6' Number='6' Type='1'><Panel ID='600' Width='320' Height='480'>"
                + "<Article ArticleID='song2' TagID='7' Width='320' Height='30' ArticleType='2' Command='download_media'/>"
                + "<Panel ID='610' PanelType='2' PagingStyle='1' Direction='2' ScrollType='0' Width='320' Height='60'>"
                + "<Article DataType='14' TagID='3' Width='320' Height='30'/></Panel>"
                + "</Panel></Page>"
                + "<Page ID='3' Number='3' Type='1'><Panel ID='300' Width='320' Height='480'>"
                + "<Article ArticleID='vid1' TagID='6' Width='320' Height='120'><Article " + BUTTON + "'play_video_in_object'/></Article>"
                + "<Article ArticleID='vid2' TagID='6' Width='320' Height='120'><Article " + BUTTON + "'play_video_fs'/></Article>"
                + "<Article ArticleID='vid1' TagID='6' Width='320' Height='30' ArticleType='2' Command='play_foreground'/>"
                + (watchLimits == null ? "" : "<Article ArticleType='9' SliderType='5' PlugIn='GMPlugInVideoWatchLimit' PlugInParameter='"
                + watchLimits + "' Width='320' Height='30' BackgroundColor='#DDDDDD'/>")
                + "</Panel></Page>"
                + "<Page ID='4' Number='4' Type='1'><Panel ID='400' Width='320' Height='480'>"
                + "<Article ArticleID='book' TagID='40' Width='320' Height='30' ArticleType='2' Command='download_edition'/>"
                + "<Article ArticleID='book' TagID='40' Width='320' Height='30' ArticleType='2' Command='open_epub' Link='5'/>"
                + "<Article ArticleID='nobook' TagID='40' Width='320' Height='30' ArticleType='2' Command='download_edition'/>"
                + "<Article ArticleID='book' TagID='40' Width='320' Height='30' ArticleType='2' Command='archive_edition'/>"
                + "</Panel></Page>"
                + "<Page ID='5' Number='5' Type='1'><Panel ID='500' Width='320' Height='480'>"
                + "<Article TagID='42' Width='320' Height='200'/>"
                + "<Article " + BUTTON + "'epub_increase_font'/>"
                + "<Article UserField='!Notes' UserFields='!Notes' Width='320' Height='30'/><Article " + BUTTON + "'set_epub_note'/>"
                + "<Article " + BUTTON + "'toggle_bookmark'/><Article ArticleID='ch2' " + BUTTON + "'jump_to_page'/>"
                + "<Article " + BUTTON + "'next_article'/><Article " + BUTTON + "'prev_article'/><Article " + BUTTON + "'search_epub'/>"
                + "<Panel ID='510' PagingStyle='1' Width='320' Height='40'><Article DataType='9' TagID='1' Width='320' Height='20' ArticleType='2' Command='jump_to_page'/></Panel>"
                + "</Panel></Page>"
                + "<Page ID='7' Number='7' Type='1'><Panel ID='700' Width='320' Height='480'>"
                + "<Article ArticleID='doc' TagID='41' Width='320' Height='300'/>"
                + "<Article " + BUTTON + "'pdf_fit_width'/><Article " + BUTTON + "'pdf_fit_page'/>"
                + "</Panel></Page>"
                + "<Page ID='20' Number='20' Type='2' Width='300' Height='60' Timeout='1'><Panel ID='2000' Width='300' Height='60'>"
                + "<Article TagID='12' Width='290' Height='50'/></Panel></Page>"
                + "<Page ID='21' Number='21' Type='2' Width='300' Height='90'><Panel ID='2100' Width='300' Height='90'>"
                + "<Article TagID='12' Width='290' Height='50'/><Article ArticleID='ok' " + BUTTON + "'close_page'/></Panel></Page>"
                + "<Page ID='22' Number='22' Type='2' Width='300' Height='90'><Panel ID='2200' Width='300' Height='90'>"
                + "<Article TagID='12' Width='290' Height='50'/><Article ArticleID='ok' " + BUTTON + "'confirm'/></Panel></Page>"
                + "</Pages></Template>";
    }

    /**
     * A fresh content folder per test, removed afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private AppHost mHost;
    /**
     * Every MediaPlayer the shadow creates during the test, in creation order.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

    /** Starts the app on this test's template and media; every media file but song4's plays for a minute. */
    private void start(String watchLimits) throws Exception {
        // null leaves out the watch limit slider.
        startOn(template(watchLimits));
    }

    private void startOn(String template) throws Exception {
        // root is where the rest of the test's files go.
        File root = AppHost.content(mFolder.getRoot(), template, "<Control/>");
        // Only these six are written; song4 has no file, which the download test relies on.
        for (String name : new String[] {"song1.mp3", "song2.mp3", "song3.mp3", "click.mp3", "video1.mp4", "video2.mp4"}) {
            write(new File(root, "media/" + name), "media " + name);
        }
        // A small PDF, named by the _doc item's id d0c00001.
        write(new File(root, GUID + "large/d/d0c00001.pdf"), "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n%%EOF\n");
        // A two-chapter EPUB, spine a then b; spring and heron give the search test one word in
        // each chapter.
        zip(new File(root, "books/demo.epub"), "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path='b.opf'/></rootfiles></container>",
                "b.opf", "<package><metadata><title>Walks</title></metadata><manifest><item id='a' href='a.html'/>"
                        + "<item id='b' href='b.html'/></manifest><spine><itemref idref='a'/><itemref idref='b'/></spine></package>",
                "a.html", "<html><body>The spring</body></html>", "b.html", "<html><body>The heron</body></html>");
        // Each source gets a 60 000 ms length except song4, which gets no media info and so cannot
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return source.toString().contains("song4") ? null : new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // Records each created player for the tests that check playback.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mPlayers.add(player);
            }
        });
        // as in a new process: no plug-in or field value of an earlier test's app
        ExternalManagers.reset();
        ReflectionHelpers.setStaticField(FieldManager.class, "sInstance", null);
        mHost = new AppHost(root);
        mHost.start();
    }

    @After
    public void tearDown() {
        // start may have failed before mHost was set.
        if (mHost != null) {
            mHost.stop();
        }
    }

    @Test
    public void aBookIsDownloadedFromItsLinkThenOpenedAndRead() throws Exception {
        start(null);
        // On page 4 the book's download row and its open row take turns in the top row; before the
        // download, the missing book's download is the second row.
        mHost.command("cmd://4");
        // the missing book stays to be downloaded
        mHost.tap(160, 45);
        mHost.tap(160, 15);
        // The download runs in the background; half a second lets it finish.
        mHost.waitFor(500);
        assertTrue(new File(NewManager.getInstance().getTemplateFileDir(), "demo.epub").exists());
        // none.epub has no file in the content, so its download leaves nothing.
        assertFalse(new File(NewManager.getInstance().getTemplateFileDir(), "none.epub").exists());

        // the download button gave its place to the open button
        mHost.tap(160, 15);
        mHost.waitFor(1500);
        // Opening goes to page 5, the button's Link, and loads the book.
        EpubBook book = NewManager.getInstance().getTemplateUIContainer().getEpubBook();
        assertNotNull(book);
        assertEquals(2, book.getPageCount());
        // On page 5 the book view takes 0 to 200 and each button 30 below it; y 335 is
        // jump_to_page (320–350), whose ch2 item names page 2.
        mHost.tap(160, 335);
        assertEquals(2, book.getCurrentBookNumber());

        int zoom = book.getTextZoomNumber();
        // y 215 is the increase-font row just under the book view.
        mHost.tap(160, 215);
        mHost.waitFor(1500);
        assertEquals(zoom + 1, book.getTextZoomNumber());

        FieldManager.getInstance().getCommonField(FieldName.NOTES).setValue("by the river");
        // y 275 is set_epub_note, storing the Notes field against the current page 2.
        mHost.tap(160, 275);
        assertEquals("by the river", book.getNotes(2));

        // y 305 is toggle_bookmark: on, then off again.
        mHost.tap(160, 305);
        assertTrue(book.isInBookmarks("epub:2"));
        mHost.tap(160, 305);
        assertFalse(book.isInBookmarks("epub:2"));

        // archived, the book is to be downloaded again
        mHost.command("cmd://4");
        // Back on page 4, y 75 falls in the third row, archive.
        mHost.tap(160, 75);
        assertFalse(NewManager.getInstance().isEpubDownloaded(new EpubUrl("http://media.example.com/services/books/demo.epub")));
    }

    @Test
    public void aBookOpensWithoutAnOpeningMessageInTheTemplate() throws Exception {
        // Drops the Opening message item from the template.
        startOn(template(null).replace("<_m4 TA='!M1044' T12='Opening'/>", ""));
        mHost.command("cmd://4");
        mHost.tap(160, 15);
        mHost.waitFor(500);
        mHost.tap(160, 15);
        mHost.waitFor(1500);
        assertNotNull(NewManager.getInstance().getTemplateUIContainer().getEpubBook());
    }

    /** The book's page fills its box; next and previous walk the book; notes and search results show. */
    @Test
    public void aBooksPagesWalkShowTheirNotesAndItsSearchResultsOpenThem() throws Exception {
        start(null);
        mHost.command("cmd://4");
        mHost.tap(160, 15);
        mHost.waitFor(500);
        mHost.tap(160, 15);
        mHost.waitFor(1500);
        EpubBook book = NewManager.getInstance().getTemplateUIContainer().getEpubBook();
        // The page's view takes the book article's size, 320 × 200.
        EpubWebView web = book.getViewForPage("epub:1");
        assertEquals(320, web.getWidth());
        assertEquals(200, web.getHeight());

        FieldManager.getInstance().getCommonField(FieldName.NOTES).setValue("by the spring");
        // The note goes on page 1; next_article at y 365, tapped twice, leaves the two-page book
        // on page 2, which shows no note.
        mHost.tap(160, 275);
        mHost.tap(160, 365);
        mHost.tap(160, 365);
        assertEquals(2, book.getCurrentBookNumber());
        assertFalse(texts().contains("by the spring"));
        // prev_article at y 395, tapped twice, brings back page 1 and its note.
        mHost.tap(160, 395);
        mHost.tap(160, 395);
        assertEquals(1, book.getCurrentBookNumber());
        assertTrue(texts().toString(), texts().contains("by the spring"));

        FieldManager.getInstance().getCommonField(FieldName.SEARCH).setValue("heron");
        // search_epub at y 425; the result list in the panel below shows page 2, and its first row
        // at y 450 jumps there.
        mHost.tap(160, 425);
        mHost.waitFor(500);
        assertTrue(texts().toString(), texts().contains("2"));
        mHost.tap(160, 450);
        assertEquals(2, book.getCurrentBookNumber());
        // A word in neither chapter leaves no 2 among the texts.
        FieldManager.getInstance().getCommonField(FieldName.SEARCH).setValue("zebra");
        mHost.tap(160, 425);
        mHost.waitFor(500);
        assertFalse(texts().toString(), texts().contains("2"));
    }

    @Test
    public void aPdfIsDownloadedWithThePageAndFitsItsWidthOrPage() throws Exception {
        start(null);
        // Opening page 7 fetches the document its _doc item names.
        mHost.command("cmd://7");
        assertNotNull(NewManager.getInstance().findPdfFile("d0c00001"));
        // Under the 300-pixel document: fit width at y 315, fit page at y 345; choosing one clears
        // the other.
        mHost.tap(160, 345);
        assertTrue(NewManager.getInstance().getTemplateUIContainer().getOpenedContainer().isPdfFitPage());
        mHost.tap(160, 315);
        assertTrue(NewManager.getInstance().getTemplateUIContainer().getOpenedContainer().isPdfFitWidth());
        assertFalse(NewManager.getInstance().getTemplateUIContainer().getOpenedContainer().isPdfFitPage());
    }

    @Test
    public void theTemplatesTapSoundIsDownloadedAndATapPlaysIt() throws Exception {
        start(null);
        // The template's tap sound is fetched at start into files/ of the template folder.
        assertTrue(new File(NewManager.getInstance().getTemplateFileDir(), "files/click.mp3").exists());
        mHost.command("cmd://2");
        // Drops players made while the page opened, so the count below is the tap's alone.
        mPlayers.clear();
        // y 135 is the fifth row, the snd article with SoundTap.
        mHost.tap(160, 135);
        assertEquals(1, mPlayers.size());
        assertTrue(mPlayers.get(0).isPlaying());
    }

    @Test
    public void aVideoNotPlayedInThePageOpensFullScreen() throws Exception {
        start(null);
        mHost.command("cmd://3");
        // The button in vid1's box plays the video in the page, so no activity starts.
        mHost.tap(160, 15);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // vid2's box starts at y 120; its button starts PlaylistVideoActivity with the video's
        // URL.
        mHost.tap(160, 135);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlaylistVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MEDIA + "video2.mp4", started.getStringExtra("video_uri"));
    }

    @Test
    public void nextPastTheLastSongWrapsToTheFirstAndSeekGoesBackToTheStart() throws Exception {
        start(null);
        mHost.command("cmd://2");
        // The second row plays song3 in the background.
        mHost.tap(160, 45);
        mHost.waitFor(300);
        assertTrue(MediaManager.getInstance().isPlaying("song3"));
        // play_next past song3, the last of songs, wraps to song1.
        mHost.tap(160, 75);
        mHost.waitFor(2000);
        assertTrue(MediaManager.getInstance().isPlaying("song1"));
        // The newest player is song1's; two seconds of play have moved its position.
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        assertTrue(player.getCurrentPosition() > 0);
        // player_seek_to_start at y 105.
        mHost.tap(160, 105);
        // back at the start, played on only for the tap's own time
        assertTrue(player.getCurrentPosition() < 300);
    }

    @Test
    public void aCollectionHeldWholeWrapsOnlyWhenCyclicAndAPartThatFailsToLoadEndsTheWalk() throws Exception {
        start(null);
        Template model = NewManager.getInstance().getTemplateModel();
        // songs is held in full (song1 to song3), so cyclic next of song3 wraps to song1 and
        // non-cyclic gives null; the same holds for previous.
        assertEquals("song1", model.findNextArticle("song3", "songs", true));
        assertNull(model.findNextArticle("song3", "songs", false));
        assertEquals("song3", model.findPrevArticle("song1", "songs", true));
        assertNull(model.findPrevArticle("song1", "songs", false));

        // part 0 of two; the server has no part 1
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // The collection declares 2 parts, but only part 0 is given.
        parser.setInput(new StringReader("<Collection Parts='2'><_e1 TC='ext' T7='" + MEDIA + "song1.mp3'/>"
                + "<_e2 TC='ext' T7='" + MEDIA + "song2.mp3'/></Collection>"));
        model.addCollectionsData(parser, "ext", 0);
        // With a part still to load, next of the last held item is an empty string rather than a
        // wrap or null.
        assertEquals("", model.findNextArticle("e2", "ext", true));
        // A play node for e2 with audio tag 7 and an empty rectangle.
        TouchNodeMediaPlay play = new TouchNodeMediaPlay(new Rect(), 0, 0);
        play.articleId = "e2";
        play.tagId = 7;
        MediaManager.getInstance().playMedia(play, "ext");
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Next cannot go on at once; it has to load part 1, which fails.
        assertFalse(MediaManager.getInstance().playNextMedia(true));
        mHost.settle();
        // one wait for the one load
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("e2", MediaManager.getInstance().getPlayItemId());
    }

    /**
     * Page 2 rows from y 150: download song1 (165), delete song1 (195), download song4 (225).
     */
    @Test
    public void mediaIsDownloadedAndDeletedAndAMissingFileIsReported() throws Exception {
        start(null);
        mHost.command("cmd://2");
        mHost.tap(160, 165);
        mHost.waitFor(1500);
        assertTrue(MediaManager.getInstance().isDownloaded("song1"));
        File file = MediaManager.getInstance().getDownloads().getItem("song1").file;
        assertTrue(file.exists());

        // Deleting asks first through the Remove? message; y 260 hits its confirm button.
        mHost.tap(160, 195);
        assertTrue(texts().toString(), texts().contains("Remove?"));
        mHost.tap(160, 260);
        assertFalse(MediaManager.getInstance().isDownloaded("song1"));
        assertFalse(file.exists());

        // song4 has neither a file nor media info, so its download fails and the failure message
        // shows.
        mHost.tap(160, 225);
        mHost.waitFor(1500);
        assertFalse(MediaManager.getInstance().isDownloaded("song4"));
        assertTrue(texts().toString(), texts().contains("Download failed"));

        // a page that lists the downloaded media is built again with a new one
        mHost.command("cmd://6");
        // On page 6 the top row downloads song2; the downloads panel below is built again and
        // shows its title Two.
        mHost.tap(160, 15);
        mHost.waitFor(1500);
        assertTrue(texts().toString(), texts().contains("Two"));
    }

    @Test
    public void aWatchLimitOfNoMinutesStopsVideosAndOneOfTwoLetsThemPlay() throws Exception {
        // the last choice is the allowance
        start("2;0");
        // y 255 plays vid1 in the foreground; with 0 minutes allowed it is refused.
        mHost.command("cmd://3");
        mHost.tap(160, 255);
        assertTrue(texts().toString(), texts().contains("Limit reached"));
        assertNull(MediaManager.getInstance().getPlayItemId());

        mHost.tap(160, 260);
        // Choice 0 of 2;0 is two minutes, which shows up as 120 seconds.
        ExternalManagers.getPlugIn(GMPlugInVideoWatchLimit.class).sliderChanged(0);
        assertEquals(120, Preferences.getInstance().getWatchLimit());
        mHost.waitFor(300);
        mHost.tap(160, 255);
        mHost.waitFor(300);
        assertFalse(texts().toString(), texts().contains("Limit reached"));
        // vid1 now plays.
        assertEquals("vid1", MediaManager.getInstance().getPlayItemId());
    }

    /** The watch limit follows the slider's last choice before its page opens. */
    @Test
    public void aSongPlayedBeforeTheWatchLimitsPageCountsAgainstItsLastChoice() throws Exception {
        // Choices of 1, 2 and 5 minutes; the last one, 300 seconds, applies until the slider's
        // page opens.
        start("1;2;5");
        mHost.command("cmd://2");
        // song1 plays for about five seconds before the same row is tapped again.
        mHost.tap(160, 15);
        mHost.waitFor(5000);
        mHost.tap(160, 15);
        assertFalse(texts().toString(), texts().contains("Limit reached"));
        // Still above 240 of the 300 seconds.
        assertTrue(Preferences.getInstance().getWatchLimit() > 240);
    }

    /** A page built again (a new watch limit) shows its video boxes' players. */
    @Test
    public void aRebuiltVideoPageShowsItsVideoPlayers() throws Exception {
        start("1;2;5");
        mHost.command("cmd://3");
        // x 10 on the slider row (270–300) picks the first choice, one minute: 60 seconds.
        mHost.tap(10, 285);
        assertEquals(60, Preferences.getInstance().getWatchLimit());
        // the players' time
        assertTrue(texts().toString(), texts().contains("0:00"));
    }

    /** With four choices, a tap where the third stop's reach ends (progress 833) picks the third: five minutes. */
    @Test
    public void aTapOnTheWatchLimitSliderBetweenTwoStopsStillPicksAChoice() throws Exception {
        start("1;2;5;0");
        mHost.command("cmd://3");
        // x 257 of 320 on the slider row.
        mHost.tap(257, 285);
        assertEquals(300, Preferences.getInstance().getWatchLimit());
    }

    /**
     * A side pop page with a song, dragged partly away (from the page beside it) and back, stays
     * in view and gets the focus again: its song keeps the one player.
     */
    @Test
    public void aSidePopPageDraggedAndLetBackKeepsItsSongsOnePlayer() throws Exception {
        // Adds page 8, a 200-pixel-wide floating page holding song2's audio article.
        startOn(template(null).replace("</Pages>", "<Page ID='8' Number='8' Type='5' Floating='3' Width='200' Height='480'>"
                + "<Panel ID='800' Width='200' Height='480'><Article ArticleID='song2' TagID='7' Width='200' Height='60'/>"
                + "</Panel></Page></Pages>"));
        mHost.command("cmd://8");
        List<ViewAudio> audios = AppHost.views(mHost.activity().getWindow().getDecorView(), ViewAudio.class);
        assertEquals(1, audios.size());
        // One player view inside the page's audio view.
        assertEquals(1, AppHost.views(audios.get(0), AudioView.class).size());

        // 40 pixels to the left, as if to close it, and 20 back: the finger lets go while it comes back
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 300);
        for (int i = 1; i <= 20; i++) {
            // Moves 1 to 10 step 4 pixels left, from 296 to 260; moves 11 to 20 step 2 back, from
            // 262 to 280.
            touch(down, MotionEvent.ACTION_MOVE, i <= 10 ? 300 - 4 * i : 260 + 2 * (i - 10));
        }
        // The finger lifts at 280, 20 pixels short of where it went down.
        touch(down, MotionEvent.ACTION_UP, 280);
        mHost.waitFor(500);
        // The same ViewAudio objects: the page was not built again.
        assertEquals(audios, AppHost.views(mHost.activity().getWindow().getDecorView(), ViewAudio.class));
        assertEquals(1, AppHost.views(audios.get(0), AudioView.class).size());
    }

    /** One touch event at x, y 240 of the gesture that went down at down; the clock moves on a frame's time. */
    private static void touch(long down, int action, float x) {
        // Pointer at x, 240 with no meta state; the down time stays that of the gesture's first
        // event.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 240, 0);
        ShadowUiAutomation.injectInputEvent(event);
        // The event isn't used after injection, so it goes back to the pool.
        event.recycle();
        // Runs queued main-thread work and moves the clock 16 ms, so each move has its own time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** The texts that the app's windows show. */
    private List<String> texts() {
        List<String> texts = new ArrayList<String>();
        // Each window the host reports, dialogs included, so message texts are found.
        for (View window : mHost.windows()) {
            texts.addAll(AppHost.texts(window));
        }
        return texts;
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders first; Files.write fails on a missing directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** A zip of the given name and text pairs. */
    private static void zip(File file, String... entries) throws Exception {
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream, which writes the zip's central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name and text pairs.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
    }
}
