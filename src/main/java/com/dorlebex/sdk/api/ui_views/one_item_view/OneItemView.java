package com.dorlebex.sdk.api.ui_views.one_item_view;

import com.dorlebex.sdk.api.structure.AdItem;

/**
 * Views that show ad items one at a time.
 */
public class OneItemView
{
    /** Told when the user taps an item. */
    public interface ItemListener
    {
        void onItemClicked(AdItem item, int position);
    }
}
