package com.dorlebex.events;

import android.content.Context;

import com.dorlebex.sdk.api.general.utils.Logger;

import org.json.JSONObject;

/**
 * Records the panel's ad events (impressions, clicks) with their campaign, placement and item.
 * The events are logged, each marked whether it should leave at once.
 */
public class EventTracker
{
    private static final String TAG = EventTracker.class.getSimpleName();
    private static EventTracker instance;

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
     * @param immediate whether the event should leave at once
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
            event.put("immediate", immediate);
        }
        catch (Exception ex)
        {
            Logger.error(TAG, "Could not make event " + eventName + ": " + ex.getMessage());
            return;
        }
        Logger.debug(TAG, event.toString());
    }
}
