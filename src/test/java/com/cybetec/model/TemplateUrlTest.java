package com.cybetec.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class TemplateUrlTest {

    @Test
    public void parsesALinkIntoItsParts() {
        TemplateUrl url = TemplateUrl.fromHtmlLink("cybetec://editor:secret@example.org/services/devices/guid-1/7/published/template.zip");
        assertNotNull(url);
        assertEquals("guid-1", url.guid);
        assertEquals("7", url.edition);
        assertEquals("example.org", url.host);
        assertEquals("https", url.scheme);
        assertEquals("editor", url.login);
        assertEquals("secret", url.password);
        assertFalse(url.isDraft());
        assertEquals("https://editor:secret@example.org/services/devices/guid-1/7/published/template.zip", url.getTemplateUrl());
        assertEquals("https://editor:secret@example.org/services/devices/guid-1/small/a/ab12.zip", url.getPicPath("ab12", true));
    }

    @Test
    public void parsesALinkWhoseLoginHasAnEmptyPassword() {
        TemplateUrl url = TemplateUrl.fromHtmlLink("cybetec://editor:@example.org/services/devices/guid-1/7/published/template.zip");
        assertNotNull(url);
        assertEquals("editor", url.login);
        assertEquals("", url.password);
    }

    @Test
    public void tellsADraftFromAPublishedTemplate() {
        TemplateUrl url = TemplateUrl.fromHtmlLink("http://example.org/services/devices/guid-1/7/published/draft-template.zip");
        assertTrue(url.isDraft());
        assertEquals("draft-template.xml", url.getTemplateFilename());
        assertTrue(url.getTemplateUrl().endsWith("/7/published/draft-template.zip"));
    }

    @Test
    public void rejectsALinkThatDoesNotParse() {
        assertNull(TemplateUrl.fromHtmlLink("http://exa mple.org/a/b/c/d/template.zip"));
    }
}
