package com.dorlebex.events;

import android.content.Context;

import com.dorlebex.sdk.api.general.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Records the panel's ad events (impressions, clicks) with their campaign, placement and item.
 * The events are logged and kept in order until taken with takeEvents.
 */
public class EventTracker
{
    private static final String TAG = EventTracker.class.getSimpleName();
    private static EventTracker instance;

    private final List<JSONObject> events = new ArrayList<>();

    private EventTracker()
    {
    }

    public static synchronized EventTracker getInstance(Context context)
    {
        if (instance == null)
            instance = new EventTracker();
        return instance;
    }

    /**
     * @param immediate whether the event should leave before the others kept
     */
    public synchronized void trackEvent(Context context, String campaignId, String placementId, String eventName,
                                        String itemType, String itemSubType, String itemId, int position,
                                        boolean immediate)
    {
        JSONObject event = new JSONObject();
        try
        {
            event.put("event", eventName);
            event.put("campaign_id", campaignId);
            event.put("placement_id", placementId);
            event.put("item_type", itemType);
            event.put("item_sub_type", itemSubType);
            event.put("item_id", itemId);
            event.put("position", position);
            event.put("time", System.currentTimeMillis());
        }
        catch (Exception ex)
        {
            Logger.error(TAG, "Could not make event " + eventName + ": " + ex.getMessage());
            return;
        }
        if (immediate)
            events.add(0, event);
        else
            events.add(event);
        Logger.debug(TAG, event.toString());
    }

    /**
     * The events recorded so far, oldest first (immediate ones ahead); the tracker is emptied.
     */
    public synchronized List<JSONObject> takeEvents()
    {
        List<JSONObject> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }
}
