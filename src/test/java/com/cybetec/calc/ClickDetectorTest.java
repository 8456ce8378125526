/*
 * Checks how ClickDetector turns touch events into taps, drags and flings, and which touch node
 * gets each one. Nodes are added to one 400 by 400 container, and each node's event bits are
 * merged into the container's bindedEvents. The detector reads those bits when it is built, so
 * each test adds its nodes first and calls detector() after. The listener records every callback
 * as a string in mCalls, and adds the dx of each drag into mDragX, so a test can compare the whole
 * order of events at once.
 */
package com.cybetec.calc;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeEmpty;
import com.cybetec.calc.node.ui.UINodeContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClickDetectorTest {

    private final List<String> mCalls = new ArrayList<>();
    private boolean mAcceptDrag;
    private int mDragX;
    private UINodeContainer mContainer;

    @Before
    public void setUp() {
        mContainer = new UINodeContainer(new Rect(0, 0, 400, 400), null, 0, null);
    }

    private TouchNode node(String name, int event, Rect rect) {
        TouchNode node = new TouchNodeEmpty(rect, event, 0);
        node.articleId = name;
        mContainer.touchChilds.add(node);
        // This is why detector() must come after the nodes are added: the detector takes a copy of
        // these merged bits when it is created.
        mContainer.bindedEvents |= event;
        return node;
    }

    private ClickDetector detector() {
        return new ClickDetector(new ClickDetector.OnClickListener() {
            @Override
            public void touchEvent(TouchNode node, Point point) {
                mCalls.add("tap " + node.articleId);
            }

            @Override
            public void longTouchEvent(TouchNode node, Point point) {
                mCalls.add("long " + node.articleId);
            }

            @Override
            public void flingEvent(TouchNode node, int direction, int count) {
                // The count is reduced to "fast" for 20 or more and "slow" below that, so the
                // expected strings don't depend on the exact speed.
                mCalls.add("fling " + node.articleId + " " + direction + (count >= 20 ? " fast" : " slow"));
            }

            @Override
            public boolean onDragStart(TouchNode node, int direction) {
                mCalls.add("drag " + node.articleId + " " + direction);
                // The return value decides the outcome: a refused drag ends as a fling, and an
                // accepted one sends moves to onDrag and ends in onDragEnd.
                return mAcceptDrag;
            }

            @Override
            public void onDrag(int dx, int dy) {
                mDragX += dx;
            }

            @Override
            public void onDragEnd(float velocityX, float velocityY) {
                mCalls.add("end");
            }

            @Override
            public void spreadPinch(TouchNode node, boolean pinchIn) {
                mCalls.add("spread " + pinchIn);
            }
        }, mContainer.bindedEvents, mContainer);
    }

    private static MotionEvent event(int action, long time, float x, float y) {
        // Every event uses a down time of 0 and a meta state of 0, and only the event time, action
        // and position change.
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    /** A swipe from x1 to x2 on line y, watched (a child handles it) or the container's own. */
    private static void swipe(ClickDetector detector, boolean own, float x1, float x2, float y) {
        // Each swipe is four events, 10 ms apart: a down, a move to the midpoint, a move to the
        // end, and an up at the end.
        MotionEvent[] events = {
                event(MotionEvent.ACTION_DOWN, 0, x1, y),
                event(MotionEvent.ACTION_MOVE, 10, (x1 + x2) / 2, y),
                event(MotionEvent.ACTION_MOVE, 20, x2, y),
                event(MotionEvent.ACTION_UP, 30, x2, y)};
        for (MotionEvent ev : events) {
            if (own) {
                detector.onTouch(ev);
            } else {
                detector.onTouch(ev, 255);
            }
        }
    }

    @Test
    public void tapGoesToTheDeepestNodeUnlessAContainerInsideHasOne() {
        node("back", 1, new Rect(0, 0, 400, 400));
        TouchNode button = node("button", 1, new Rect(10, 10, 100, 100));
        // The button lies inside the back node, which covers the whole container. Its greater
        // depth makes it the node that gets a tap at (50, 50).
        button.deep = 2;
        UINodeContainer inner = new UINodeContainer(new Rect(200, 200, 400, 400), mContainer, 1, null);
        inner.touchChilds.add(new TouchNodeEmpty(new Rect(0, 0, 100, 100), 1, 1));
        mContainer.childs.add(inner);
        ClickDetector detector = detector();

        MotionEvent down = event(MotionEvent.ACTION_DOWN, 0, 50, 50);
        detector.onTouch(down, mContainer.bindedEvents);
        assertTrue(detector.onTouch(down));
        // The finger moves 2 pixels between down and up, and 50 ms pass, which still counts as a
        // tap.
        detector.onTouch(event(MotionEvent.ACTION_UP, 50, 52, 50));
        // a child view (a text) that takes the touch leaves the tap to the container's node
        detector.onTouch(event(MotionEvent.ACTION_DOWN, 1000, 150, 150), 1);
        detector.onTouch(event(MotionEvent.ACTION_UP, 1050, 150, 150), 1);
        // over the inner container's node the inner container reports it
        detector.onTouch(event(MotionEvent.ACTION_DOWN, 2000, 250, 250), 1);
        detector.onTouch(event(MotionEvent.ACTION_UP, 2050, 250, 250), 1);

        assertEquals("[tap button, tap back]", mCalls.toString());
    }

    @Test
    public void refusedDragEndsAsAFlingAndAnAcceptedOneFollowsTheFinger() {
        // One node that handles both event bits covers the whole container, so every swipe starts
        // on it.
        node("page", 64 | 8, new Rect(0, 0, 400, 400));
        ClickDetector detector = detector();

        // Going from x = 300 to x = 100 reports drag direction 0. The drag is refused, so the
        // gesture ends as a fling in the same direction.
        swipe(detector, false, 300, 100, 50);
        assertEquals("[drag page 0, fling page 0 fast]", mCalls.toString());

        mCalls.clear();
        mAcceptDrag = true;
        swipe(detector, true, 100, 300, 50);
        assertEquals("[drag page 1, end]", mCalls.toString());
        // The accepted drag goes from 100 to 300, in moves of 100 and 100, so the moves add up to
        // 200.
        assertEquals(200, mDragX);
        // the gesture is over: the next one starts with no axis
        assertFalse(detector.isHorFling());
    }

    @Test
    public void nothingIsToldOverANodeLeavingTheTouchToItsView() {
        node("page", 1 | 8, new Rect(0, 0, 400, 400));
        // The inner container spans (100, 100) to (300, 300), and its only node has event bit 32
        // over its whole area.
        UINodeContainer pdf = new UINodeContainer(new Rect(100, 100, 300, 300), mContainer, 1, null);
        pdf.touchChilds.add(new TouchNodeEmpty(new Rect(0, 0, 200, 200), 32, 1));
        mContainer.childs.add(pdf);
        ClickDetector detector = detector();

        // A down inside that node is not claimed, and the down, up and swipe that follow inside it
        // give no callback.
        assertFalse(detector.onTouch(event(MotionEvent.ACTION_DOWN, 0, 150, 150)));
        detector.onTouch(event(MotionEvent.ACTION_UP, 30, 150, 150));
        swipe(detector, true, 250, 120, 150);
        assertTrue(mCalls.isEmpty());

        // beside the pdf the page still takes taps
        assertTrue(detector.onTouch(event(MotionEvent.ACTION_DOWN, 5000, 20, 20)));
        detector.onTouch(event(MotionEvent.ACTION_UP, 5030, 20, 20));
        assertEquals("[tap page]", mCalls.toString());
    }
}
