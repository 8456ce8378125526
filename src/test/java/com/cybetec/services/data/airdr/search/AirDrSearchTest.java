/*
 * Checks AirDrSearch over keywords whose first string is the symptom: each result holds the
 * matched keyword and the ranges to highlight in it.
 */
package com.cybetec.services.data.airdr.search;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AirDrSearchTest {

    @Test
    public void matchIsHighlightedWhereTheQueryWordStands() {
        AirDrSearch search = new AirDrSearch(RuntimeEnvironment.getApplication());
        List<Keyword> keywords = Arrays.asList(
                new Keyword(new String[] {"Back pain", "orthopedics"}),
                new Keyword(new String[] {"Headache", "neurology"}));

        // Only the first keyword's text contains pain, so a single result is expected.
        List<ResultKeyword> results = search.search("pain", keywords);

        assertEquals(1, results.size());
        ResultKeyword result = results.get(0);
        assertEquals("Back pain", result.keyword.symptom);
        assertEquals(1, result.highlights.length);
        // In "Back pain" the word starts at index 5, and the end 9 is one past its last letter,
        // that is 5 plus the four letters of pain.
        assertEquals(5, result.highlights[0].start);
        assertEquals(9, result.highlights[0].end);
    }

    @Test
    public void emptyQueryFindsNothing() {
        AirDrSearch search = new AirDrSearch(RuntimeEnvironment.getApplication());
        // An empty query gives no results, even though an empty string is contained in any text.
        assertTrue(search.search("", Arrays.asList(new Keyword(new String[] {"Back pain"}))).isEmpty());
    }
}
