package com.dorlebex.sdk.api.ui_views.panel_view;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Reveals a newly bound item with a short fade in, unless the adapter was cleared meanwhile.
 */
class ShowItemRunnable implements Runnable
{
    private static final long FADE_DURATION = 200;

    private final PanelAdapter adapter;
    private final PanelAdapter.PanelItemHolder holder;

    ShowItemRunnable(PanelAdapter adapter, PanelAdapter.PanelItemHolder holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void run()
    {
        // the list was cleared before the item came to be shown
        if (adapter.getItemCount() == 0)
            return;
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_DURATION);
        holder.view.setVisibility(View.VISIBLE);
        holder.view.startAnimation(fadeIn);
    }
}
