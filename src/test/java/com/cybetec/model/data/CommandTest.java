package com.cybetec.model.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class CommandTest {

    @Test
    public void namesAreReadWithOrWithoutUnderscoresAndInAnyCase() {
        assertEquals(Command.SHOW_HIDE_PANEL, Command.fromString("show_hide_panel"));
        assertEquals(Command.SHOW_HIDE_PANEL, Command.fromString("ShowHidePanel"));
    }

    @Test
    public void anUnknownOrMissingNameIsNoCommand() {
        assertEquals(Command.NO_COMMAND, Command.fromString("fly_to_moon"));
        assertEquals(Command.NO_COMMAND, Command.fromString(null));
    }

    @Test
    public void predicatesSortTheCommands() {
        assertTrue(Command.INTERNET_LINK_EXTERNAL.isInternetLink());
        assertFalse(Command.OPEN_PAGE.isInternetLink());
        assertTrue(Command.SCROLL_TO_PANEL.isLinkToPanel());
        assertFalse(Command.OPEN_PAGE.isLinkToPanel());
    }
}
