/*
 * Lays out one banner page in a RelativeLayout: a main image across the top, a name line below it,
 * and a secondary image pinned to the main image's bottom and the page's right edge. initView
 * creates and adds the three children and must run before the getters or bindItem, whose fields
 * are null until then. bindItem only puts a rounded color placeholder behind the main image and
 * sets the page's description. Loading the images and filling in the name is left to callers,
 * through the getters.
 */
package com.dorlebex.sdk.api.ui_views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlebex.sdk.api.general.utils.DisplayUtils;
import com.dorlebex.sdk.api.structure.AdItem;

/**
 * One banner page: the item's main image, its name below and a small secondary image that
 * overlaps the main image's bottom right corner.
 */
public class BannerThumbnailView extends RelativeLayout
{
    private ImageView mainThumbView;
    private ImageView secondaryThumbView;
    private TextView nameTextView;

    public BannerThumbnailView(Context context)
    {
        super(context);
    }

    /** Name text size in sp: bigger on tablets. */
    public static float getTextSize(Context context)
    {
        return DisplayUtils.isTablet(context) ? 18f : 14f;
    }

    /** Makes the page's views; call once before use. */
    public void initView()
    {
        Context context = getContext();
        // Children are not clipped to this layout's bounds, so a child drawn past the page's edge
        // stays visible.
        setClipChildren(false);

        mainThumbView = new ImageView(context);
        // A generated id is needed because the name's BELOW rule and the secondary image's
        // ALIGN_BOTTOM rule refer to it.
        mainThumbView.setId(View.generateViewId());
        mainThumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams mainParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainParams.addRule(ALIGN_PARENT_TOP);
        addView(mainThumbView, mainParams);

        nameTextView = new TextView(context);
        nameTextView.setGravity(Gravity.CENTER_VERTICAL);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams nameParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.addRule(BELOW, mainThumbView.getId());
        addView(nameTextView, nameParams);

        secondaryThumbView = new ImageView(context);
        secondaryThumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Starts at 0 by 0 pixels, so it shows nothing until a caller gives it a size.
        LayoutParams secondaryParams = new LayoutParams(0, 0);
        // Together with ALIGN_PARENT_RIGHT this pins it to the main image's bottom right, over the
        // main image.
        secondaryParams.addRule(ALIGN_BOTTOM, mainThumbView.getId());
        secondaryParams.addRule(ALIGN_PARENT_RIGHT);
        addView(secondaryThumbView, secondaryParams);
    }

    public ImageView getMainThumbView()
    {
        return mainThumbView;
    }

    public ImageView getSecondaryThumbView()
    {
        return secondaryThumbView;
    }

    public TextView getNameTextView()
    {
        return nameTextView;
    }

    /**
     * Colors the whole page, unlike bindItem, which colors only the area behind the main image.
     */
    public void setItemBgColor(int color)
    {
        setBackgroundColor(color);
    }

    /**
     * Shows the item's rounded background color where its main image loads, and names the page
     * for accessibility.
     */
    public void bindItem(AdItem item, int width, int height, int radius)
    {
        // A rounded rectangle in the item's background color, corner radius in pixels. It is seen
        // behind the main image while no image is set, and through any transparent parts of one.
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setColor(item.getBackgroundColor());
        placeholder.setCornerRadius(radius);
        // Gives the drawable an intrinsic size, which as the main image's background becomes its
        // minimum measured size, so the page keeps its shape before an image arrives.
        placeholder.setSize(width, height);
        mainThumbView.setBackground(placeholder);
        // The item's name, which is "" when the ad had none.
        setContentDescription(item.getName());
    }
}
