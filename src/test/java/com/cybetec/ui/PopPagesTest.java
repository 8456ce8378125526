/*
 * Builds the page machinery by hand instead of through the app's start. A MagazineActivity is only
 * constructed, as the context for NewManager and TemplateUIModule. Environment is given a 320 by
 * 480 screen in group 1, and AppHost.template parses the template. A MagPageViewContainer inside a
 * plain Activity shows the pages. The test opens page 1, passes its open-close touch node to the
 * container and waits for pop page 3 to become visible. It then checks the page stack, the
 * listener calls and what backPage undoes.
 */
package com.cybetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeOpenClose;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Template;
import com.cybetec.module.templateui.TemplateUIModule;
import com.cybetec.start.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * A pop page opened from a page shows over it and counts as presented; back hides it again. The
 * listeners of presented pages (the visibility conditions) are told each time.
 */
@RunWith(RobolectricTestRunner.class)
public class PopPagesTest {

    private static final String TEMPLATE =
            "<Template ID='t1' Name='Demo' Width='320' Height='480' Group='1'>"
            + "<_a1 _A='menu' _3='Menu'/>"
            + "<Pages>"
            + "<Page ID='1' Number='1' Group='1' Display='3'>"
            + "<Panel ID='10'><Article TagID='3' ArticleID='a1' Command='open_page' Link='3' Height='40'/></Panel>"
            + "</Page>"
            + "<Page ID='3' Number='3' Group='1' Type='3' Floating='2' Height='100' Display='3'><Panel ID='30'/></Page>"
            + "</Pages></Template>";

    /**
     * Polls the condition, moving the main looper's clock forward 100 ms each try, for up to 10
     * seconds of wall time. On timeout it returns without failing, so the asserts that follow
     * report the fault.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // page animations run on the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void popPageOpensOverThePageAndBackHidesIt() throws Exception {
        // get() constructs the activity without running any lifecycle step.
        MagazineActivity activity = Robolectric.buildActivity(MagazineActivity.class).get();
        NewManager.getInstance().init(activity, new FrameLayout(activity));
        new TemplateUIModule(activity, TemplateUrl.createDefault());
        final Environment env = Environment.getInstance();
        // The screen size matches the template's Width and Height of 320 by 480.
        env.width = 320;
        env.height = 480;
        env.orientation = 1;
        env.group = 1;
        Template template = AppHost.template(TEMPLATE);

        // A second Activity, fully set up, hosts the pages.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final MagPageViewContainer container = new MagPageViewContainer(host, template);
        host.setContentView(container);
        container.openPage(1, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return container.getOpenedContainer() != null;
            }
        });
        // A one-element array lets the anonymous listener increment the count. The listener is
        // added only after page 1 is open, so every count comes from the pop page.
        final int[] changes = new int[1];
        env.addOnPageListener(new Environment.OnPageListener() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        final NormalPageContainer page = (NormalPageContainer) container.getOpenedContainer();
        // Returns page 1's first TouchNodeOpenClose, expected to be the Menu article whose
        // open_page links to page 3.
        TouchNode open = find(page.getPageView().getNode());
        container.handleTouchNode(open);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getPopPageViews().containsKey(3)
                        && page.getPopPageViews().get(3).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(env.getPageStack().isPagePresented(3));
        assertEquals(1, page.getVisiblePopPages().size());
        assertTrue(changes[0] > 0);

        // The count is taken after the open, so the last assert shows that backPage itself
        // notified the listener.
        int before = changes[0];
        container.backPage();
        assertFalse(env.getPageStack().isPagePresented(3));
        assertTrue(page.getVisiblePopPages().isEmpty());
        assertTrue(changes[0] > before);
        // the page itself stays
        assertEquals(1, container.getOpenedContainer().getPage().m.id);
    }

    /**
     * Depth-first: a container's own touch children are checked before its child containers. Null
     * is returned when no TouchNodeOpenClose exists anywhere in the subtree.
     */
    private static TouchNode find(UINodeContainer node) {
        for (TouchNode touch : node.touchChilds) {
            if (touch instanceof TouchNodeOpenClose) {
                return touch;
            }
        }
        for (UINode child : node.childs) {
            if (child instanceof UINodeContainer) {
                TouchNode found = find((UINodeContainer) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
