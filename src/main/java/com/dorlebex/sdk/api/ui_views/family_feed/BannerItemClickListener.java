/*
 * Forwards a tap on a banner page to the adapter's listener, with the item and position fixed when
 * this was made. The listener is read at tap time; a null listener or item ignores the tap.
 */
package com.dorlebex.sdk.api.ui_views.family_feed;

import android.view.View;

import com.dorlebex.sdk.api.structure.AdItem;

/**
 * Hands a tapped banner page's item and position to the adapter's listener.
 */
public class BannerItemClickListener implements View.OnClickListener
{
    private final BannerPagerAdapter adapter;
    private final AdItem item;
    private final int position;

    public BannerItemClickListener(BannerPagerAdapter adapter, AdItem item, int position)
    {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v)
    {
        if (adapter.listener != null && item != null)
            adapter.listener.onItemClicked(item, position);
    }
}
