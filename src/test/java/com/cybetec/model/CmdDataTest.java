package com.cybetec.model;

import static org.junit.Assert.*;

import com.cybetec.model.data.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmdDataTest {

    @Test
    public void aNumericHostIsThePageWithArticleCollectionAndPageNumber() {
        CmdData cmd = CmdData.create("cmd://5/doc?News#2", "base");
        assertEquals(Command.OPEN_PAGE, cmd.command);
        assertEquals(5, cmd.link);
        assertEquals("doc", cmd.article);
        assertEquals("news", cmd.collection);
        assertEquals(2, cmd.pageNumber);
    }

    @Test
    public void aHostWithAPortIsTheCommandAndThePage() {
        CmdData cmd = CmdData.create("cmd://showpanel:12/", "base");
        assertEquals(Command.SHOW_PANEL, cmd.command);
        assertEquals(12, cmd.link);
        // no document in the path: the base article is used
        assertEquals("base", cmd.article);
        assertNull(cmd.collection);
    }

    @Test
    public void anInternetLinkKeepsTheAddressAsItsArticle() {
        CmdData cmd = CmdData.create("cmd://internetlinkexternal/http://example.org/a?b=1", null);
        assertEquals(Command.INTERNET_LINK_EXTERNAL, cmd.command);
        assertEquals("http://example.org/a?b=1", cmd.article);
    }

    @Test
    public void otherSchemesKeepTheDefaultsAndBadLinksGiveNull() {
        CmdData cmd = CmdData.create("http://example.org/", "base");
        assertEquals(Command.OPEN_PAGE, cmd.command);
        assertNull(cmd.source);
        assertNull(CmdData.create("cmd://bad link", "base"));
    }
}
