/*
 * Robolectric tests of the bottom ad panel: a horizontal RecyclerView filled by a PanelAdapter
 * from an AdItemList parsed from JSON. PanelButtonView handles open and close the panel through
 * their callbacks. Impression events are read back as JSON from log lines under the tracker's tag.
 * setUp builds a fresh panel for each test, and layOut measures it and lays it out at 2000 by 400,
 * then runs the main-looper tasks due within one second.
 */
package com.dorlebex.sdk.api.ui_views.panel_view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.structure.AdItemList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PanelTest {

    private Context mContext;
    private RecyclerView mPanel;
    private PanelAdapter mAdapter;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPanel = new RecyclerView(mContext);
        // A horizontal layout manager places the item views side by side along the 2000 pixel
        // width.
        mPanel.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mAdapter = new PanelAdapter(mContext, PANEL_TYPE.BOTTOM);
        mPanel.setAdapter(mAdapter);
    }

    /** The events the tracker has logged in this test (Robolectric clears the log between tests). */
    private static List<JSONObject> loggedEvents() throws Exception {
        // Each message logged under the tag is parsed as one JSON object, so a line that is not
        // JSON would fail the test.
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Dorlebex/EventTracker")) {
            events.add(new JSONObject(item.msg));
        }
        return events;
    }

    private static AdItemList ads(String items) throws Exception {
        // Every list shares campaign c1 and placement p1, and the JSON array passed in is spliced
        // in as the items.
        return new AdItemList(new JSONObject("{campaign_id:'c1',placement_id:'p1',items:" + items + "}"));
    }

    private void layOut() {
        // Exact measure specs let the RecyclerView lay out its children without a parent view.
        mPanel.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        mPanel.layout(0, 0, 2000, 400);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** A handle that opens the panel (loading the ad service's answer) and one that closes it. */
    @Test
    public void theHandleOpensThePanelAndTheCloseButtonClosesIt() throws Exception {
        final List<String> calls = new ArrayList<>();
        final AdItemList noAds = ads("[]");
        // The panel starts GONE, as a closed panel would be.
        mPanel.setVisibility(View.GONE);
        PanelButtonView open = new PanelButtonView(mContext, PANEL_TYPE.BOTTOM, ButtonType.HANDLE_OPEN,
            new PanelButtonView.PanelButtonCallback() {
                @Override
                public void onClicked() {
                    calls.add("open");
                    mPanel.setVisibility(View.VISIBLE);
                    // An empty list means the opened panel shows no item views.
                    mAdapter.setData(noAds);
                }

                @Override
                public void onDismissed() {
                    calls.add("open dismissed");
                }
            });
        PanelButtonView close = new PanelButtonView(mContext, PANEL_TYPE.BOTTOM, ButtonType.HANDLE_CLOSE,
            new PanelButtonView.PanelButtonCallback() {
                @Override
                public void onClicked() {
                    calls.add("close");
                    mPanel.setVisibility(View.GONE);
                }

                @Override
                public void onDismissed() {
                    calls.add("close dismissed");
                }
            });

        open.performClick();
        layOut();
        assertEquals(View.VISIBLE, mPanel.getVisibility());
        assertEquals(0, mPanel.getChildCount());
        // After the click, the open handle is expected to end at alpha 0.
        assertEquals(0f, open.getAlpha(), 0.01f);

        close.performClick();
        // Idling the looper lets the close handle's dismissal callback run before the call order
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, mPanel.getVisibility());
        // Each handle reports onClicked first and onDismissed after it.
        assertEquals(java.util.Arrays.asList("open", "open dismissed", "close", "close dismissed"), calls);
    }

    @Test
    public void theAdapterShowsTheItemsAndCountsOneImpressionPerId() throws Exception {
        // Id a appears twice, in the first and third items.
        mAdapter.setData(ads("[{id:'a',name:'Puzzle'},{id:'b',name:'Racer'},{id:'a',name:'Puzzle again'}]"));
        layOut();

        // All three rows are shown, because the duplicate id still gets its own row.
        assertEquals(3, mPanel.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, mPanel.getChildAt(i).getVisibility());
        }
        // The item view shows the thumbnail, then the name.
        View name = ((ViewGroup) mPanel.getChildAt(1)).getChildAt(1);
        // The second row shows the name Racer.
        assertEquals("Racer", ((TextView) name).getText().toString());

        List<JSONObject> events = loggedEvents();
        // Only two impressions are logged, for a and b; the second row with id a adds none.
        assertEquals(2, events.size());
        assertEquals("Impression", events.get(0).getString("event"));
        assertEquals("c1", events.get(0).getString("campaign_id"));
        // The second event is for item b.
        assertEquals("b", events.get(1).getString("item_id"));
    }

    @Test
    public void aTappedItemReachesTheListenerOnceItsFeedbackEnds() throws Exception {
        final List<AdItem> clicked = new ArrayList<>();
        mAdapter.setListener(new PanelEventListener() {
            @Override
            public void onItemClicked(AdItem item, int position) {
                clicked.add(item);
            }
        });
        mAdapter.setData(ads("[{id:'a',name:'Puzzle'},{id:'b',name:'Racer'}]"));
        layOut();

        View second = mPanel.getChildAt(1);
        second.performClick();
        // The tap on the first row comes while the second row's feedback is still running, so it
        // is dropped.
        mPanel.getChildAt(0).performClick(); // ignored while the first tap's feedback runs
        // Nothing reaches the listener until the looper advances past the feedback.
        assertTrue(clicked.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // Only the first tap, on item b, is delivered.
        assertEquals(1, clicked.size());
        assertEquals("b", clicked.get(0).getId());
    }
}
