/*
 * Reads one ad from a JSON object once, in the constructor, into final fields that only getters
 * expose. A string field whose key is missing becomes null, except the name, which becomes empty.
 * Colors are parsed from strings and fall back to a default when missing or not parseable.
 */
package com.dorlebex.sdk.api.structure;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * One ad as the ad service sends it.
 */
public class AdItem
{
    private final String id;
    private final String type;
    private final String subType;
    private final String name;
    private final String mainThumbUrl;
    private final String secondaryThumbUrl;
    private final int textColor;
    private final int backgroundColor;

    public AdItem(JSONObject json)
    {
        // optString returns the fallback, here null, when the key is missing.
        id = json.optString("id", null);
        type = json.optString("type", null);
        subType = json.optString("sub_type", null);
        name = json.optString("name", "");
        mainThumbUrl = json.optString("main_thumb_url", null);
        secondaryThumbUrl = json.optString("secondary_thumb_url", null);
        // Text defaults to white and background to transparent.
        textColor = parseColor(json.optString("text_color", null), Color.WHITE);
        backgroundColor = parseColor(json.optString("background_color", null), Color.TRANSPARENT);
    }

    /**
     * Accepts what Color.parseColor accepts, such as "#FF0000". A null string, or one it rejects
     * with IllegalArgumentException, gives defaultColor.
     */
    private static int parseColor(String value, int defaultColor)
    {
        try
        {
            return value != null ? Color.parseColor(value) : defaultColor;
        }
        catch (IllegalArgumentException ex)
        {
            return defaultColor;
        }
    }

    /** An item can be shown and tracked once it has an id. */
    public boolean isValid()
    {
        // An empty id counts as invalid, like a missing one.
        return id != null && id.length() > 0;
    }

    public String getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public String getSubType()
    {
        return subType;
    }

    public String getName()
    {
        return name;
    }

    public String getMainThumbUrl()
    {
        return mainThumbUrl;
    }

    public String getSecondaryThumbUrl()
    {
        return secondaryThumbUrl;
    }

    public int getTextColor()
    {
        return textColor;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }
}
