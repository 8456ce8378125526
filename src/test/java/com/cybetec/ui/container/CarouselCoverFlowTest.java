/*
 * Builds a node tree by hand, without a host: a root with a carousel scroll node of three equal
 * children and start index 1. BasePageContainerView turns the tree into a CoverFlow. The test
 * checks the cover flow's height, which item is in front and at what scale, and that a leftward
 * swipe moves the front to the next item. The page comes from a minimal template and gets a new
 * PageBuild before the view is built on it.
 */
package com.cybetec.ui.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.PageBuild;
import com.cybetec.start.AppHost;
import com.cybetec.ui.coverflow.CoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarouselCoverFlowTest {

    @Test
    public void carouselShowsItsItemsInACoverFlowWithTheStartItemInFront() throws Exception {
        Page page = AppHost.template("<Template ID='t' Width='480' Height='800' Group='1'><Pages>"
                + "<Page ID='1' Number='1' Group='1' Display='3'><Panel ID='10'/></Page></Pages></Template>").findPageById(1, 1, 1);
        page.b = new PageBuild();
        UINodeContainer root = new UINodeContainer(new Rect(0, 0, 480, 800), null, 0, null);
        UINodeContainerScroll carousel = new UINodeContainerScroll(new Rect(0, 100, 480, 400), root, 1, null);
        carousel.scrollType = UINodeContainerScroll.SCROLL_TYPE_CAROUSEL;
        carousel.start = 1;
        for (int i = 0; i < 3; i++) {
            carousel.childs.add(new UINodeContainer(new Rect(40, 0, 440, 300), carousel, 2, null));
        }
        root.childs.add(carousel);

        BasePageContainerView view = new BasePageContainerView(RuntimeEnvironment.getApplication(), null, root, page);
        view.createViews();

        CoverFlow coverFlow = (CoverFlow) view.getChildAt(0);
        // 300 is the carousel node's height, from y 100 to 400.
        assertEquals(300, ((FrameLayout.LayoutParams) coverFlow.getLayoutParams()).height);
        assertEquals(3, coverFlow.getChildCount());
        // The last child is the front item, and it is the start item, index 1.
        CoverFlowItemView second = (CoverFlowItemView) coverFlow.getChildAt(2);
        // the start item is in front at full size, and its own node's size
        assertEquals(1, second.getIndex());
        assertEquals(1.f, second.getCoverFlowScaleX(), 0.f);
        // 400 is the width of each child node, from x 40 to 440.
        assertEquals(400, ((FrameLayout.LayoutParams) second.getLayoutParams()).width);

        // a swipe to the left brings the next item to the front
        coverFlow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 150, 0));
        // The touch moves 100 pixels left here and 100 more at the up, 200 in all.
        coverFlow.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 300, 150, 0));
        coverFlow.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 200, 150, 0));
        CoverFlowItemView front = (CoverFlowItemView) coverFlow.getChildAt(2);
        assertEquals(2, front.getIndex());
        assertEquals(1.f, front.getCoverFlowScaleX(), 0.f);
        // The item that was in front is now drawn scaled below full size.
        assertTrue(second.getCoverFlowScaleX() < 1.f);
    }
}
