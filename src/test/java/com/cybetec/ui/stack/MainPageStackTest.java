package com.cybetec.ui.stack;

import com.cybetec.model.data.Page;
import com.cybetec.model.data.PageModel;
import com.cybetec.ui.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainPageStackTest {

    private static Page page(int id, int type) {
        Page page = new Page();
        page.m = new PageModel();
        page.m.id = id;
        page.m.type = type;
        page.m.menuPanel = -1;
        return page;
    }

    private static OpenPageBody body(Page page, int type) {
        OpenPageBody body = OpenPageBody.newBuilder(page.m.id).setType(type).build();
        body.setPage(page);
        return body;
    }

    @Test
    public void backToFirstPageKeepsItsScroll() {
        Environment env = Environment.getInstance();
        MainPageStack stack = new MainPageStack(env, null);
        env.init(stack);
        Page first = page(1, 0);
        Page second = page(2, 1);

        stack.processNormalPage(body(first, OpenPageBody.OPEN), false, null);
        // panel 7 of the first page scrolled to 120 on article "a"
        stack.saveScroll(1, 7, null, 120, "a");

        stack.processNormalPage(body(second, OpenPageBody.OPEN), false, null);
        assertEquals(2, stack.getCurrentPageId());
        assertEquals(1, stack.getPenultPageId());
        assertTrue(stack.hasPageInStack(1));
        assertFalse(stack.isRootPageOpened());

        MainPageStackItem back = stack.processNormalPage(body(first, OpenPageBody.CLOSE), true, null);
        assertEquals(1, back.pageId);
        assertTrue(stack.isRootPageOpened());
        ScrollPosition position = back.getSavedScrollPosition(7, null);
        assertEquals(120, position.scroll);
        assertEquals("a", position.article);
        // a level never saved reads as the default
        assertEquals(-1, back.getSavedScroll(8, null));
    }

    @Test
    public void closeWithRootOnlyKeepsRoot() {
        MainPageStack stack = new MainPageStack(Environment.getInstance(), null);
        Page first = page(1, 0);
        stack.processNormalPage(body(first, OpenPageBody.OPEN), false, null);
        stack.processNormalPage(body(first, OpenPageBody.CLOSE), true, null);
        assertEquals(1, stack.getCurrentPageId());
    }
}
