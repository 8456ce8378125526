/*
 * Robolectric tests of BasePageContainerView, built from a tree of UINodeContainer nodes and a
 * Page taken from a small parsed template. The first test checks two things: the page view's own
 * layout params come from the page build values, and each child container becomes a
 * SimpleContainerView placed by margins and a size taken from its node rectangle, relative to its
 * parent. The second test drives a horizontal drag and checks where the page settles. The third
 * attaches the view to an activity window and checks that a painter's needDraw follows a check box
 * field only while the view is attached.
 */
package com.cybetec.ui.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.PageBuild;
import com.cybetec.start.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PageContainerLayoutTest {

    /** A page of a parsed template, whose build values the test sets. */
    private static Page page() throws Exception {
        // The template holds one page, with ID 1 and a single panel, so this lookup has just that
        // page to return.
        return AppHost.template("<Template ID='t' Width='480' Height='800' Group='1'><Pages>"
                + "<Page ID='1' Number='1' Group='1' Display='3'><Panel ID='10'/></Page></Pages></Template>").findPageById(1, 1, 1);
    }

    @Test
    public void pageHoldsItsPanelsWhereThePagePlacesThem() throws Exception {
        Page page = page();
        // Each test sets a fresh PageBuild, so every expected page number comes only from the
        // fields set here.
        page.b = new PageBuild();
        page.b.left = 0;
        page.b.top = 40;
        page.b.width = 480;
        page.b.height = 760;
        // Header and hidden hang off root and inner hangs off header, so the view tree built from
        // them has the same shape.
        UINodeContainer root = new UINodeContainer(new Rect(0, 0, 480, 760), null, 0, null);
        UINodeContainer header = new UINodeContainer(new Rect(10, 20, 110, 70), root, 1, null);
        UINodeContainer hidden = new UINodeContainer(new Rect(0, 100, 480, 300), root, 1, null);
        // Hidden stays in root's children, so it still gets a view; the test expects that view to
        // be GONE rather than left out.
        hidden.visible = false;
        UINodeContainer inner = new UINodeContainer(new Rect(5, 5, 25, 15), header, 2, null);
        header.childs.add(inner);
        root.childs.add(header);
        root.childs.add(hidden);

        // With no views made yet, createViews builds one child view per child node of root.
        BasePageContainerView view = new BasePageContainerView(RuntimeEnvironment.getApplication(), null, root, page);
        view.createViews();

        FrameLayout.LayoutParams pageParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The page's margins and size mirror page.b: top 40 becomes topMargin 40 and width 480
        // stays 480.
        assertEquals(40, pageParams.topMargin);
        assertEquals(480, pageParams.width);
        // Only root's two direct children count; inner sits inside the header's own view.
        assertEquals(2, view.getChildCount());

        View headerView = view.getChildAt(0);
        assertTrue(headerView instanceof SimpleContainerView);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) headerView.getLayoutParams();
        // Rect(10, 20, 110, 70) gives leftMargin 10 and topMargin 20, width 110 - 10 = 100 and
        // height 70 - 20 = 50.
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(100, lp.width);
        assertEquals(50, lp.height);
        // Nested containers are placed inside their own container, relative to it.
        FrameLayout.LayoutParams innerLp = (FrameLayout.LayoutParams) ((SimpleContainerView) headerView).getChildAt(0).getLayoutParams();
        // Inner's Rect starts at x 5, so its margin is 5 within the header, not 10 + 5 = 15 as a
        // page-absolute offset would give.
        assertEquals(5, innerLp.leftMargin);
        // The second child view is the one built from the hidden node.
        assertEquals(View.GONE, view.getChildAt(1).getVisibility());
    }

    @Test
    public void dragEndsBackInViewOrOutOfIt() throws Exception {
        Page page = page();
        page.b = new PageBuild();
        page.b.width = 400;
        page.b.height = 400;
        BasePageContainerView view = new BasePageContainerView(RuntimeEnvironment.getApplication(), null,
                new UINodeContainer(new Rect(0, 0, 400, 400), null, 0, null), page);
        com.cybetec.ui.DragInfo info = new com.cybetec.ui.DragInfo();
        // The drag distance of 400 equals the page build width set above.
        info.side = com.cybetec.ui.DragInfo.LEFT;
        info.distance = 400;

        view.onDragStart();
        view.dragToX(100);
        // The last move, from 100 to 80, heads back toward 0.
        view.dragToX(80);
        // Moving back toward 0 keeps the page in view.
        assertTrue(view.isVisibleOnDragEnd(info));
        final boolean[] done = new boolean[1];
        // The listener runs before onDragEnd returns, because done is checked without idling the
        // looper.
        view.onDragEnd(info, false, 0, new com.cybetec.util.CompleteListener() {
            @Override
            public void complete() {
                done[0] = true;
            }
        });
        assertTrue(done[0]);
        // The page ends at 400, the full drag distance, for both the drag position and the scroll.
        assertEquals(400, view.getDragX());
        assertEquals(400, view.getScrollX());
    }

    @Test
    public void paintersFollowTheirVisibilityConditionsWhileAttached() throws Exception {
        Page page = page();
        page.b = new PageBuild();
        UINodeContainer root = new UINodeContainer(new Rect(0, 0, 480, 800), null, 0, null);
        UINodeImage image = new UINodeImage(new Rect(0, 0, 10, 10), root, 1, null);
        FieldCheckBox box = new FieldCheckBox("shown", false);
        // drawn only while the check box is checked
        image.visibleFlag = 0x20;
        // The check box is the field the image's visibility is checked against.
        image.regularVisibility = true;
        image.inspectionField = box;
        root.childs.add(image);
        // A set-up activity lets the view be attached to a real window, and attaching is what
        // makes the painters start following the field.
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        BasePageContainerView view = new BasePageContainerView(activity, null, root, page);
        view.createViews();
        FrameLayout window = new FrameLayout(activity);
        activity.setContentView(window);

        window.addView(view);
        // The box is unchecked when the view is attached, so the image's painter starts with
        // needDraw off.
        assertFalse(view.painters.get(0).needDraw);
        box.setChecked(true);
        // The field change reaches the painter only once pending main looper tasks have run.
        ShadowLooper.idleMainLooper();
        assertTrue(view.painters.get(0).needDraw);

        // a detached page no longer follows the field
        window.removeView(view);
        box.setChecked(false);
        ShadowLooper.idleMainLooper();
        // needDraw keeps the true value from the last change seen while the view was attached.
        assertTrue(view.painters.get(0).needDraw);
    }
}
