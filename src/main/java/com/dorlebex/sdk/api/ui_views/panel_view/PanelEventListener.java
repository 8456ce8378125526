package com.dorlebex.sdk.api.ui_views.panel_view;

import com.dorlebex.sdk.api.structure.AdItem;

/**
 * Told when the user taps one of the panel's items.
 */
public interface PanelEventListener
{
    void onItemClicked(AdItem item, int position);
}
