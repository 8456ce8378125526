/*
 * Builds a placement's list of ads from a JSON response: campaign and placement ids (null when
 * missing) and one AdItem per object in the items array, in array order. Entries that are not
 * objects are skipped, and a missing array leaves the list empty.
 */
package com.dorlebex.sdk.api.structure;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ads of one placement of a campaign, as the ad service sends them ("items").
 */
public class AdItemList
{
    private final String campaignId;
    private final String placementId;
    private final ArrayList<AdItem> items = new ArrayList<>();

    public AdItemList(JSONObject json)
    {
        campaignId = json.optString("campaign_id", null);
        placementId = json.optString("placement_id", null);
        JSONArray array = json.optJSONArray("items");
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject item = array.optJSONObject(i);
                if (item != null)
                    items.add(new AdItem(item));
            }
        }
    }

    public String getCampaignId()
    {
        return campaignId;
    }

    public String getPlacementId()
    {
        return placementId;
    }

    /**
     * Returns the list itself, so a caller's changes show here.
     */
    public ArrayList<AdItem> getItems()
    {
        return items;
    }
}
