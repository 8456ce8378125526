/*
 * Checks which touch node PageUITree.createCommandTouchNode makes for each command, and the fields
 * it fills from the link, the article id and the page number. The tests read those fields straight
 * from the node. A null result means the command lacked the data it needs.
 */
package com.cybetec.calc.node.touch;

import com.cybetec.calc.node.PageUITree;
import com.cybetec.model.data.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The page builder's command nodes (cmd: links): each command gives the node that the page
 * container runs, carrying what the command needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandTouchNodesTest {

    private static TouchNode create(Command command, int link, String id, int pageNumber) {
        // Every node in these tests is made with null as the last argument.
        return PageUITree.createCommandTouchNode(command, link, id, pageNumber, null);
    }

    @Test
    public void openPageOpensTheLinkedPageWithTheArticle() {
        TouchNodeOpenClose node = (TouchNodeOpenClose) create(Command.OPEN_PAGE, 5, "a1", 0);
        // For open page, both what and action are 0. The link becomes the target id, and the
        // article becomes the new id and the node's article id.
        assertEquals(0, node.what);
        assertEquals(0, node.action);
        assertEquals(5, node.id);
        assertTrue(node.updateBaseValues);
        assertEquals("a1", node.newId);
        assertNull(node.newCollection);
        assertFalse(node.forgetCollection);
        assertEquals("a1", node.articleId);
        assertTrue(node.flash);
    }

    @Test
    public void openPageWithoutLinkOpensByNumber() {
        // A link of -1 gives a different node type, which opens by page number instead of by page
        // id.
        TouchNodeOpenPage node = (TouchNodeOpenPage) create(Command.OPEN_PAGE, -1, null, 3);
        assertEquals(3, node.pageNumber);
    }

    @Test
    public void closeAndToggleCommands() {
        TouchNodeOpenClose close = (TouchNodeOpenClose) create(Command.CLOSE_PAGE, 4, null, 0);
        assertEquals(1, close.action);
        assertEquals(4, close.id);
        // A close node has a fling of -1.
        assertEquals(-1, close.fling);

        TouchNodeOpenClose toggle = (TouchNodeOpenClose) create(Command.SHOW_HIDE_PANEL, 9, "a2", 0);
        // Show/hide has what 1 and action 2, and keeps its article under the article field rather
        // than newId.
        assertEquals(1, toggle.what);
        assertEquals(2, toggle.action);
        assertEquals("a2", toggle.article);
    }

    @Test
    public void panelAndGroupCommandsCarryTheirNumbers() {
        TouchNodeScrollPanelNumber scroll = (TouchNodeScrollPanelNumber) create(Command.SCROLL_TO_PANEL, 12, null, 2);
        assertEquals(12, scroll.panelId);
        // The page number argument becomes the panel's number, and no panel article is set.
        assertEquals(2, scroll.number);
        assertNull(scroll.panelArticle);

        TouchNodePageGroup group = (TouchNodePageGroup) create(Command.SWITCH_PAGE_GROUP, -1, null, 2);
        assertEquals(2, group.group);
    }

    @Test
    public void commandsThatNeedDataGiveNoNodeWithout() {
        // add to cart needs an article id, a panel direction needs its article
        assertNull(create(Command.ADD_TO_CART, 5, null, 0));
        assertNull(create(Command.SCROLL_PANEL_LEFT, 5, "a1", 0));
    }

    @Test
    public void searchAndCheckoutCommands() {
        // The server substring search sets both flags and keeps the link.
        TouchNodeSearch search = (TouchNodeSearch) create(Command.SERVER_SEARCH_SUBSTRING, 8, null, 0);
        assertTrue(search.isServer);
        assertTrue(search.subString);
        assertEquals(8, search.link);

        TouchNodeCheckout checkout = (TouchNodeCheckout) create(Command.PAY_VIA_PAYPAL, 6, null, 0);
        // PayPal checkout gets type 0 and keeps link 6.
        assertEquals(0, checkout.type);
        assertEquals(6, checkout.link);
    }
}
