package com.dorlebex.sdk.api.ui_views.panel_view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Runs when an item's click feedback ends: clicks are enabled again and the adapter's listener
 * gets the item that was tapped.
 */
class ClickEndCallback implements Runnable
{
    private final PanelAdapter adapter;
    private final View view;

    ClickEndCallback(PanelAdapter adapter, View view)
    {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public void run()
    {
        adapter.clickEnabled = true;
        PanelAdapter.PanelItemHolder holder = (PanelAdapter.PanelItemHolder) view.getTag();
        int position = holder.getAdapterPosition();
        if (adapter.listener != null && position != RecyclerView.NO_POSITION && position < adapter.items.size())
            adapter.listener.onItemClicked(adapter.items.get(position), position);
    }
}
