/*
 * Builds one panel cell in code: a vertical column with a square thumbnail and a name under it,
 * both THUMB_SIZE_DP wide. setData refills the cell for an item and may run again on the same view
 * for another item, so it clears the old thumbnail first. The thumbnail is loaded through
 * ImageLoader2 at the same pixel size, center cropped and rounded.
 */
package com.dorlebex.sdk.api.ui_views.panel_view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlebex.sdk.api.general.utils.DpUtils;
import com.dorlebex.sdk.api.picasso_related.ImageLoader2;
import com.dorlebex.sdk.api.picasso_related.RoundedCornersTransform;
import com.dorlebex.sdk.api.structure.AdItem;

/**
 * One ad of the panel: its rounded thumbnail with its name below.
 */
public class PanelItemView extends LinearLayout
{
    private static final int THUMB_SIZE_DP = 72;

    private final ImageView thumbView;
    private final TextView nameView;

    public PanelItemView(Context context, PANEL_TYPE panelType)
    {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 6 dp on every side, turned into pixels for this screen.
        int padding = DpUtils.dpToPx(context, 6);
        setPadding(padding, padding, padding, padding);

        // The pixel size depends on density: at 3 pixels per dp, 72 dp is 216 pixels.
        int size = DpUtils.dpToPx(context, THUMB_SIZE_DP);
        thumbView = new ImageView(context);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbView, new LayoutParams(size, size));

        nameView = new TextView(context);
        nameView.setGravity(Gravity.CENTER);
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // As wide as the thumbnail, so longer names wrap to at most two lines and then end in an
        // ellipsis.
        addView(nameView, new LayoutParams(size, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the item's name in its text color and loads its main thumbnail.
     */
    public void setData(AdItem item)
    {
        // Clears first, so a reused view never shows the previous item's image while the new one
        // loads; a null item leaves both image and name empty.
        thumbView.setImageDrawable(null);
        if (item == null)
        {
            nameView.setText(null);
            return;
        }
        nameView.setText(item.getName());
        // 0 is a fully transparent color. AdItem defaults to white, so 0 comes only from a parsed
        // value such as "#00000000", and it is shown as white instead.
        nameView.setTextColor(item.getTextColor() != 0 ? item.getTextColor() : Color.WHITE);
        // With no address the thumbnail stays cleared.
        if (item.getMainThumbUrl() != null && !item.getMainThumbUrl().equals(""))
        {
            // Requests the exact display size, so the cached bitmap is the size shown. The corners
            // use an 8 dp radius with no margin.
            int size = DpUtils.dpToPx(getContext(), THUMB_SIZE_DP);
            ImageLoader2.getLoader(getContext()).load(item.getMainThumbUrl())
                .transform(new RoundedCornersTransform(DpUtils.dpToPx(getContext(), 8), 0)).resize(size, size).centerCrop().into(thumbView);
        }
    }
}
