/*
 * Robolectric tests of MainPageStack. Pages are opened and closed through processNormalPage with
 * OpenPageBody objects, and the stack tracks the current and previous page ids. A scroll saved for
 * a page is kept on its stack item and handed back when the stack returns to that page.
 */
package com.cybetec.ui.stack;

import com.cybetec.model.data.Page;
import com.cybetec.start.AppHost;
import com.cybetec.ui.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainPageStackTest {

    /** Page 1 is a magazine page (type 0), page 2 a page opened over it (type 1). */
    private static Page page(int id) throws Exception {
        // Both pages share group 1; they differ in ID, Number and the Type attribute that only
        // page 2 sets.
        return AppHost.template("<Template ID='t' Width='320' Height='480' Group='1'><Pages>"
                + "<Page ID='1' Number='1' Group='1' Display='3'><Panel ID='10'/></Page>"
                + "<Page ID='2' Number='2' Group='1' Type='1' Display='3'><Panel ID='20'/></Page>"
                + "</Pages></Template>").findPageById(id, 1, 1);
    }

    private static OpenPageBody body(Page page, int type) {
        // The body is keyed by the page's id, and setPage attaches the parsed Page itself.
        OpenPageBody body = OpenPageBody.newBuilder(page.m.id).setType(type).build();
        body.setPage(page);
        return body;
    }

    @Test
    public void backToFirstPageKeepsItsScroll() throws Exception {
        Environment env = Environment.getInstance();
        MainPageStack stack = new MainPageStack(env, null);
        // The first test binds this stack to the shared Environment before any page is processed.
        env.init(stack);
        Page first = page(1);
        Page second = page(2);

        // Opening the first page makes it the root of the stack.
        stack.processNormalPage(body(first, OpenPageBody.OPEN), false, null);
        // panel 7 of the first page scrolled to 120 on article "a"
        stack.saveScroll(1, 7, null, 120, "a");

        stack.processNormalPage(body(second, OpenPageBody.OPEN), false, null);
        // Opening page 2 over page 1 makes 2 current and 1 the page before it, with 1 still on the
        // stack.
        assertEquals(2, stack.getCurrentPageId());
        assertEquals(1, stack.getPenultPageId());
        assertTrue(stack.hasPageInStack(1));
        assertFalse(stack.isRootPageOpened());

        // Closing back to page 1 returns the stack item now on top, and it holds the scroll saved
        // earlier.
        MainPageStackItem back = stack.processNormalPage(body(first, OpenPageBody.CLOSE), true, null);
        assertEquals(1, back.pageId);
        assertTrue(stack.isRootPageOpened());
        ScrollPosition position = back.getSavedScrollPosition(7, null);
        // The scroll of 120 and article a saved under key 7 come back intact.
        assertEquals(120, position.scroll);
        assertEquals("a", position.article);
        // a level never saved reads as the default
        assertEquals(-1, back.getSavedScroll(8, null));
    }

    @Test
    public void closeWithRootOnlyKeepsRoot() throws Exception {
        MainPageStack stack = new MainPageStack(Environment.getInstance(), null);
        Page first = page(1);
        stack.processNormalPage(body(first, OpenPageBody.OPEN), false, null);
        // Closing when only the root page is open leaves the root as the current page.
        stack.processNormalPage(body(first, OpenPageBody.CLOSE), true, null);
        assertEquals(1, stack.getCurrentPageId());
    }
}
