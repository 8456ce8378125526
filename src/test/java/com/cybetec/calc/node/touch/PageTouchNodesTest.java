/*
 * Opens the first page of an inline template in a real MagPageViewContainer, then runs the touch
 * nodes that the page build made from the panel's commands. Before each test, the activity, the
 * manager, the cart and portal module and the Environment are set up in that order. The template
 * is then parsed, the container is attached to a window and page 1 is opened. waitFor then steps
 * the main looper until the page is built. find searches the built node tree for the first node of
 * a given class, and each test passes that node to handleTouchNode and checks the result on the
 * page stack, a field or the cart.
 */
package com.cybetec.calc.node.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.cart.Cart;
import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Template;
import com.cybetec.module.templateui.TemplateUIModule;
import com.cybetec.start.AppHost;
import com.cybetec.ui.Environment;
import com.cybetec.ui.MagPageViewContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * A page is opened in the page container; the touch nodes its build made from the panel's
 * commands then run those commands.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTouchNodesTest {

    /**
     * The three articles of panel 10 become the nodes that these tests use: an open_page link to
     * page 2, a checkbox bound to the user field !CheckboxNews, and an add_to_cart on product p1
     * that also links to page 2.
     */
    private static final String TEMPLATE =
            "<Template ID='t1' Name='Demo' Width='320' Height='480' Group='1'>"
            + "<_p1 _A='shirt' _3='Shirt' _18='X1'/>"
            + "<Pages>"
            + "<Page ID='1' Number='1' Group='1' Display='3'>"
            + "<Panel ID='10' Direction='1'>"
            + "<Article TagID='3' ArticleID='p1' Command='open_page' Link='2' Height='40'/>"
            + "<Article TagID='3' UserField='!CheckboxNews' Height='40'/>"
            + "<Article TagID='3' ArticleID='p1' ArticleType='2' Command='add_to_cart' Link='2' Height='40'/>"
            + "</Panel></Page>"
            + "<Page ID='2' Number='2' Group='1' Type='1' Display='3'><Panel ID='20'/></Page>"
            + "</Pages></Template>";

    private MagPageViewContainer mContainer;

    /** Runs the main looper until the condition holds, letting background builds end. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The wait gives up after 10 seconds of real time and returns even if the condition never
        // became true, which leaves the failure to the assertion that follows.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // page animations run on the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // One last idle runs any tasks still in the queue, even when the wait ended because of the
        // time limit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void openFirstPage() throws Exception {
        // the activity is not started, so the app opens no template of its own
        MagazineActivity activity = Robolectric.buildActivity(MagazineActivity.class).get();
        // The manager is set up before TemplateUIModule, and both are set up before the template
        // is parsed.
        NewManager.getInstance().init(activity, new FrameLayout(activity));
        // what the app sets up for a template: the cart and the portal
        new TemplateUIModule(activity, TemplateUrl.createDefault());
        Environment env = Environment.getInstance();
        env.width = 320;
        env.height = 480;
        env.orientation = 1;
        env.group = 1;

        Template template = AppHost.template(TEMPLATE);

        // the container is shown in a window, so that its page animations run
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        mContainer = new MagPageViewContainer(host, template);
        host.setContentView(mContainer);
        // Opening a page works in the background, so the test then waits until an opened container
        // exists.
        mContainer.openPage(1, null);
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mContainer.getOpenedContainer() != null;
            }
        });
        assertNotNull(mContainer.getOpenedContainer());
    }

    /** Waits for the second page to be shown (or 10 s) and gives the page shown. */
    private int waitForPage() throws Exception {
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mContainer.getOpenedContainer().getPage().m.id == 2;
            }
        });
        // The page id is returned even after a timeout, so a failing assertEquals shows which page
        // is really open.
        return mContainer.getOpenedContainer().getPage().m.id;
    }

    /** The first node of the type in the built page, through its containers. */
    private <T extends TouchNode> T find(Class<T> type) {
        // The search starts from the node tree of the page that is currently open.
        T node = find(mContainer.getOpenedContainer().getPageView().getNode(), type);
        assertNotNull(type.getSimpleName(), node);
        return node;
    }

    /**
     * The search is depth first: a container's own touch nodes are checked before its child
     * containers, and the first match is returned.
     */
    private static <T extends TouchNode> T find(UINodeContainer container, Class<T> type) {
        for (TouchNode node : container.touchChilds) {
            if (type.isInstance(node)) {
                return type.cast(node);
            }
        }
        for (UINode child : container.childs) {
            if (child instanceof UINodeContainer) {
                T node = find((UINodeContainer) child, type);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    @Test
    public void openPageNodePutsThePageOnTheStack() throws Exception {
        TouchNodeOpenClose node = find(TouchNodeOpenClose.class);
        mContainer.handleTouchNode(node);
        // Right after the node is handled, page 2 is already on top of the stack with page 1 below
        // it, before the page is even drawn.
        assertEquals(2, Environment.getInstance().getPageStack().getCurrentPageId());
        assertEquals(1, Environment.getInstance().getPageStack().getPenultPageId());
        assertEquals(2, waitForPage());
    }

    @Test
    public void checkBoxNodeFlipsItsField() {
        FieldCheckBox field = (FieldCheckBox) FieldManager.getInstance().getField("!CheckboxNews");
        // The field is unchecked first, so that two toggles are expected to give true and then
        // false.
        field.setChecked(false);
        TouchNodeCheckBox node = find(TouchNodeCheckBox.class);
        mContainer.handleTouchNode(node);
        assertTrue(field.isChecked());
        mContainer.handleTouchNode(node);
        assertTrue(!field.isChecked());
    }

    @Test
    public void addToCartNodeAddsTheProduct() throws Exception {
        // The cart is a singleton shared by all tests, so it is emptied before the add.
        Cart.getInstance().clearProducts();
        TouchNodeAddToCart node = find(TouchNodeAddToCart.class);
        mContainer.handleTouchNode(node);
        // The item key "X1" comes from the _18 attribute of the template's _p1 entry, and one add
        // gives a total quantity of 1.
        assertNotNull(Cart.getInstance().getProducts().getItem("X1"));
        assertEquals(1, (int) Cart.getInstance().getProductsTotalQuantity());
        // the node's page opens too
        assertEquals(2, waitForPage());
    }
}
