/*
 * Builds small EPUB zips in a temporary folder and checks how EpubBook reads them: title, chapter
 * count and names, page ids, search, and a failed open. makeEpub writes an EPUB 2 book whose
 * manifest and NCX list the chapters out of order. Passing tests therefore show that reading order
 * comes from the spine and the NCX playOrder, not from file order. Search is asynchronous. The
 * tests poll a flag for up to 200 rounds of 10 ms while draining the Robolectric main looper,
 * which is where the completion callback has to run.
 */
package com.cybetec.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cybetec.model.data.Template;
import com.cybetec.util.CompleteListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EpubBookTest {

    /**
     * Each test gets a fresh folder, removed afterwards, so book file names can repeat across
     * tests.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** A book whose manifest lists the files out of reading order; the spine gives the order. */
    private File makeEpub() throws Exception {
        File file = mTemp.newFile("book.epub");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // The mimetype entry comes first here; the nav book below leaves it out and is still
        // expected to open.
        put(zip, "mimetype", "application/epub+zip");
        // container.xml points at the package document inside OEBPS.
        put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>");
        // Manifest order is c2, c1 against spine order c1, c2; the spine's toc attribute names the
        // NCX item.
        put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" version=\"2.0\"><metadata><dc:title>Tales</dc:title>"
                + "</metadata><manifest><item id=\"c2\" href=\"text/two.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c1\" href=\"text/one.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
        // The navPoints are reversed too, with playOrder 1 and 2; the first one's src carries a
        // #start fragment, so its label only matches one.xhtml once the fragment is set aside.
        put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>The Dragon</text></navLabel><content src=\"text/two.xhtml\"/></navPoint>"
                + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>The Road</text></navLabel><content src=\"text/one.xhtml#start\"/></navPoint>"
                + "</navMap></ncx>");
        // Both chapters contain the word dragon: the first only in its head title, the second
        // split around a b tag.
        put(zip, "OEBPS/text/one.xhtml", "<html><head><title>dragon</title></head><body><p>A long road.</p></body></html>");
        put(zip, "OEBPS/text/two.xhtml", "<html><body><p>Then the <b>Dragon</b> woke.</p></body></html>");
        // Closing writes the zip's central directory; without it the file would not read as a zip.
        zip.close();
        return file;
    }

    /**
     * Writes one entry as UTF-8 text.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void opensChaptersInSpineOrder() throws Exception {
        // open() parses the zip and returns whether it succeeded; the three nulls are constructor
        // arguments this test doesn't need.
        EpubBook book = new EpubBook(makeEpub(), null, null, null);
        assertTrue(book.open());

        assertEquals("Tales", book.getTitle());
        assertEquals(2, book.getPageCount());
        // Page numbers start at 1: page 1 is one.xhtml, the spine's first itemref, named The Road
        // in the NCX.
        assertEquals("The Road", book.getPageChapter(1));
        assertEquals("The Dragon", book.getPageChapter(2));
        // Page ids are epub: plus the page number; number 3 is past the 2 pages and gives null.
        assertEquals("epub:2", book.getPageId(2));
        assertEquals(null, book.getPageId(3));
    }

    /** SEARCH_EPUB searches a book that may not be read yet and redraws when told on the main thread. */
    @Test
    public void searchReadsTheBookAndTellsTheMainThread() throws Exception {
        EpubBook book = new EpubBook(makeEpub(), null, null, null);
        // done[0]: complete() has run; done[1]: it ran on the main looper's thread.
        final boolean[] done = new boolean[2];
        // Called without open(), so search has to read the book itself.
        book.search("dragon", new CompleteListener() {
            @Override
            public void complete() {
                done[0] = true;
                done[1] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        // Up to 200 rounds of 10 ms, about two seconds; each round runs what is queued on the
        // paused main looper, where the callback is posted.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        assertTrue(done[1]);
        // The book read during the search now answers without an open() call.
        assertEquals("Tales", book.getTitle());
        assertEquals(2, book.getPageCount());
    }

    /** An EPUB 3 book whose nav names the chapters, with a landmarks nav after the table of contents. */
    @Test
    public void navBookTakesChapterTitlesFromTheTocLinksAndFindsTheFileWithAPlusInItsName() throws Exception {
        File file = mTemp.newFile("nav.epub");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>");
        // EPUB 3 package: the nav item is marked by properties nav and there is no NCX; the second
        // chapter's href contains a plus sign.
        put(zip, "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" version=\"3.0\"><metadata><dc:title>Sums</dc:title>"
                + "</metadata><manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c1\" href=\"one.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"a+b.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
        // The toc nav comes first; the landmarks nav after it also links one.xhtml, as Start,
        // which must not replace The Road.
        put(zip, "nav.xhtml", "<html xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                + "<nav epub:type=\"toc\"><ol><li><a href=\"one.xhtml\"><span>The Road</span></a></li>"
                + "<li><a href=\"a+b.xhtml\">Adding Up</a></li></ol></nav>"
                + "<nav epub:type=\"landmarks\"><ol><li><a href=\"one.xhtml\">Start</a></li></ol></nav></body></html>");
        put(zip, "one.xhtml", "<html><body><p>A long road.</p></body></html>");
        put(zip, "a+b.xhtml", "<html><body><p>The sum of it all.</p></body></html>");
        zip.close();
        // A real Template collects the search hits, which getSearch reads back.
        Template template = new Template();
        EpubBook book = new EpubBook(file, null, template, null);
        assertTrue(book.open());

        // The first title sits in a span inside the link, the second is the link's bare text.
        assertEquals("The Road", book.getPageChapter(1));
        assertEquals("Adding Up", book.getPageChapter(2));
        final boolean[] done = new boolean[1];
        // Only a+b.xhtml contains sum, so the single hit must be page 2; it is found only if the
        // href with the plus resolves to that zip entry.
        book.search("sum", new CompleteListener() {
            @Override
            public void complete() {
                done[0] = true;
            }
        });
        // Same polling as in the search test above.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singleton("epub:2"), template.getSearch());
    }

    @Test
    public void aFileWithoutContainerXmlIsNotABook() throws Exception {
        File file = mTemp.newFile("broken.epub");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // A package document but no META-INF/container.xml: open() must report false rather than
        // find the OPF some other way.
        put(zip, "OEBPS/content.opf", "<package/>");
        zip.close();
        assertFalse(new EpubBook(file, null, null, null).open());
    }
}
