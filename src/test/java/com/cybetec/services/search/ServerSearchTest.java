/*
 * Checks ServerSearch against the local content server. The test starts the server on
 * AppHost.CONTENT, waits for the template, then picks a top-level record and a word of its text
 * from the content's XML files. It searches for that word in upper case and expects the record's
 * id in the result, while the same word plus a nonsense word must give an empty, non-null result.
 */
package com.cybetec.services.search;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cybetec.services.ServerTests;
import com.cybetec.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSearchTest {

    private ContentServer mServer;

    @After
    public void stop() {
        // mServer stays null when start throws, so stop is called only on a server that was made.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** A top record of the content's template files and a word of its text: {id, word}. */
    private static String[] recordWithWord() throws Exception {
        Iterator<File> files = Files.walk(AppHost.CONTENT.toPath()).map(p -> p.toFile())
                .filter(f -> f.getName().endsWith(".xml")).iterator();
        while (files.hasNext()) {
            // getElementsByTagName("*") yields every element of the document in document order,
            // the root included.
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files.next()).getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element record = (Element) all.item(i);
                // Only tags that start with an underscore count as records, and the tag without
                // that underscore is returned as the record's id.
                if (!record.getTagName().startsWith("_")) {
                    continue;
                }
                boolean child = false;
                String word = null;
                for (int j = 0; j < record.getAttributes().getLength(); j++) {
                    // The first character of each attribute name is dropped, so an attribute named
                    // "_P" is compared as "P".
                    String name = record.getAttributes().item(j).getNodeName().substring(1);
                    String value = record.getAttributes().item(j).getNodeValue();
                    // A P attribute marks the record as a child, and child records are passed
                    // over.
                    child |= name.equals("P");
                    // The word comes from the first attribute other than C that holds a whole run
                    // of five or more ASCII letters; for "Good morning", "Good" is too short, so
                    // the lazy replace keeps "morning".
                    if (!name.equals("C") && word == null && value.matches("(?s).*\\b[A-Za-z]{5,}\\b.*")) {
                        word = value.replaceAll("(?s)^.*?\\b([A-Za-z]{5,})\\b.*$", "$1");
                    }
                }
                if (!child && word != null) {
                    return new String[] {record.getTagName().substring(1), word};
                }
            }
        }
        // Reached only when no file holds such a record, which fails the test.
        throw new AssertionError("no record with text in " + AppHost.CONTENT);
    }

    @Test
    public void findsTheContentsRecordByAWordOfItsText() throws Exception {
        mServer = ServerTests.start(AppHost.CONTENT);
        ServerTests.awaitTemplate();
        String[] record = recordWithWord();

        // The word was read in the content's own case, so searching in upper case checks that
        // matching ignores case.
        ServerSearch search = new ServerSearch(record[1].toUpperCase(), false, null, null, null);
        search.startSearch();
        assertTrue(search.getResult() + " holds " + record[0], search.getResult().contains(record[0]));

        // Adding qqqzzz must empty the result, so a record matches only when every word of the
        // query does, not any one.
        ServerSearch none = new ServerSearch(record[1] + " qqqzzz", false, null, null, null);
        none.startSearch();
        assertNotNull(none.getResult());
        assertTrue(none.getResult().isEmpty());
    }
}
