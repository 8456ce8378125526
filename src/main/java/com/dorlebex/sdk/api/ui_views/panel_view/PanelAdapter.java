/*
 * Feeds AdItem data into a RecyclerView of PanelItemView rows for one panel type. setData and
 * clear replace the list under a lock and fire change notifications. Binding then fills each
 * holder and reports one "Impression" per item id through EventTracker. Rows past the highest
 * bound position are hidden so that ShowItemRunnable can handle them on a later handler pass. One
 * shared click listener plays a click sound and runs ClickFeedback, and it ignores further clicks
 * until clickEnabled is set back to true.
 */
package com.dorlebex.sdk.api.ui_views.panel_view;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dorlebex.events.EventTracker;
import com.dorlebex.sdk.api.general.assets_handling.AssetsHelper;
import com.dorlebex.sdk.api.general.utils.ClickFeedback;
import com.dorlebex.sdk.api.general.utils.SoundPlayer;
import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.structure.AdItemList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PanelAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
    ArrayList<AdItem> items;
    PanelEventListener listener;
    boolean clickEnabled;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter.
     */
    private Handler handler;
    /**
     * Highest position bound since the last clear; -1 means none, so position 0 counts as new.
     */
    private int lastBoundPosition;
    /**
     * Maps each item id to the first position its impression was reported at. It is cleared on
     * each accepted setData, so a new list reports again.
     */
    private HashMap<String, Integer> impressionSent = new HashMap<>();
    private PANEL_TYPE panelType;
    private File itemClickFile;
    private String campaignId;
    private String placementId;

    public PanelAdapter(Context context, PANEL_TYPE panelType)
    {
        this.panelType = panelType;
        this.itemClickFile = AssetsHelper.getAsset(context, AssetsHelper.AssetType.ITEM_CLICK);
        lastBoundPosition = -1;
        items = new ArrayList<>();
        handler = new Handler();
        clickEnabled = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        return createItemHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        PanelItemHolder holder = (PanelItemHolder) viewHolder;
        bindItem(holder, position);
    }

    private void trackImpression(PanelItemHolder holder, AdItem item, int position)
    {
        //Add to events map for tracking
        if(item != null && item.isValid())
        {
            // An id seen before is skipped. For example, an item rebound at position 0 after
            // scrolling back sends nothing a second time.
            if(null != this.impressionSent && !this.impressionSent.containsKey(item.getId()))
            {
                this.impressionSent.put(item.getId(), position);
                EventTracker.getInstance(holder.view.getContext()).trackEvent(holder.view.getContext(), this.campaignId, placementId,
                    "Impression", item.getType(), item.getSubType(), item.getId(), position, false);

            }
        }
    }

    public PanelItemHolder createItemHolder(ViewGroup parent, int position)
    {
        PanelItemView itemView = new PanelItemView(parent.getContext(), panelType);
        PanelItemHolder holder = new PanelItemHolder(itemView);
        // One adapter-wide listener handles every row; the tag lets code given only the clicked
        // view recover its holder.
        holder.view.setOnClickListener(this);
        holder.view.setTag(holder);
        return holder;
    }

    public void clear()
    {
        synchronized (this)
        {
            if (items != null)
            {
                // Resetting the mark makes every row bound after the clear count as new and go
                // through the hidden-then-posted path again.
                lastBoundPosition = -1;
                if (items.isEmpty())
                {
                    notifyItemRangeRemoved(0, getItemCount());
                    notifyItemRangeChanged(0, getItemCount());
                    items.clear();
                }
                else
                {
                    items.clear();
                    notifyDataSetChanged();
                }
            }
        }
    }

    public void setData(AdItemList value)
    {
        synchronized (this)
        {
            if (value != null)
            {
                // The ids update only when the item list is non-null, so a call with a null list
                // keeps the previous campaign and placement for tracking.
                if(value.getItems() != null){
                    this.campaignId = value.getCampaignId();
                    this.placementId = value.getPlacementId();
                }
            }

            if (value == null || value.getItems() == null)
            {
                return;
            }

            // Clearing first lets each item in the new list report its impression again, even if
            // its id appeared in an earlier list.
            this.impressionSent.clear();
            if (items.isEmpty())
            {
                items.clear();
                items.addAll(value.getItems());

                notifyItemRangeInserted(0, getItemCount());
                notifyItemRangeChanged(0, getItemCount());

            }
            else
            {
                items.clear();
                items.addAll(value.getItems());
                notifyDataSetChanged();
            }
        }
    }

    public void setPanelType(PANEL_TYPE panelType)
    {
        this.panelType = panelType;
    }

    public void setListener(PanelEventListener listener)
    {
        this.listener = listener;
    }

    public void bindItem(PanelItemHolder holder, int i)
    {
        AdItem item = items.get(i);
        trackImpression(holder, item, i);
        holder.bind(item);

        // Example: with lastBoundPosition at 2, binding 3 hides the row, posts ShowItemRunnable
        // and moves the mark to 3. Rebinding 1 instead cancels any running animation and shows the
        // row at once.
        if (i > lastBoundPosition)
        {
            holder.view.setVisibility(View.INVISIBLE);
            // A zero delay still defers the runnable to a later pass of the handler's message
            // queue, after this bind has returned.
            handler.postDelayed(new ShowItemRunnable(this, holder), 0);
            lastBoundPosition = i;
        }
        else
        {
            holder.view.clearAnimation();
            holder.view.setVisibility(View.VISIBLE);
        }
    }

    public void setClickEnabled(boolean clickEnabled)
    {
        this.clickEnabled = clickEnabled;
    }

    @Override
    public int getItemCount()
    {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View v)
    {
        // The flag drops before the feedback starts, so taps during it are ignored until
        // setClickEnabled(true) or other code restores it.
        if(clickEnabled)
        {
            SoundPlayer.play(v.getContext(), itemClickFile.getAbsolutePath());
            clickEnabled = false;
            ClickFeedback.animate(v, new ClickEndCallback(this, v), 50, 100);
        }
    }

    public class PanelItemHolder extends RecyclerView.ViewHolder
    {
        PanelItemView view;

        public PanelItemHolder(PanelItemView itemView)
        {
            super(itemView);
            view = itemView;
            // Turns off the platform click sound; the adapter plays its own sound file on click
            // instead.
            view.setSoundEffectsEnabled(false);
        }

        public void bind(AdItem item)
        {
            view.setData(item);
        }
    }
}
