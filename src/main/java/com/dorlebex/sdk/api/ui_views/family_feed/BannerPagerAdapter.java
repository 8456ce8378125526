/*
 * Feeds a ViewPager with one BannerThumbnailView page per AdItem. instantiateItem builds each page
 * fresh, sizes it to the pager, attaches a click listener, and binds the item's name, colours,
 * main image and secondary image, loading the images through ImageLoader2. The main thumbnail step
 * must run before the secondary one, because bindMainThumb writes the shared thumbSize field that
 * bindSecondaryThumb reads. setItems replaces the list, and since getItemPosition reports
 * POSITION_NONE for every page, each notifyDataSetChanged makes the pager drop and rebuild all
 * pages.
 */
package com.dorlebex.sdk.api.ui_views.family_feed;

import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlebex.sdk.api.general.utils.DisplayUtils;
import com.dorlebex.sdk.api.general.utils.DpUtils;
import com.dorlebex.sdk.api.picasso_related.ImageLoader2;
import com.dorlebex.sdk.api.picasso_related.RoundedCornersTransform;
import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.ui_views.BannerThumbnailView;
import com.dorlebex.sdk.api.ui_views.one_item_view.OneItemView;

import java.util.ArrayList;

/**
 * Pager adapter for banners list.
 */
public class BannerPagerAdapter extends PagerAdapter {

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// MEMBERS ////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private ArrayList<AdItem> items = new ArrayList<>();
    /**
     * Side of the secondary thumbnail in pixels, written by bindMainThumb as a fifth of the page
     * width and read by bindSecondaryThumb for the same page; one field serves all pages.
     */
    private int thumbSize;
    boolean loaded = true;
    /**
     * Null until setListener is called.
     */
    OneItemView.ItemListener listener;
    private boolean mIsCompact;

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// CTOR AND INITIALIZERS /////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Default CTOR
     * 
     * @param isCompact
     *            boolean.
     */
    public BannerPagerAdapter(boolean isCompact)
    {
        super();

        mIsCompact = isCompact;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// GETTERS / SETTERS /////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    public AdItem getItem(int position)
    {
        // A null list or a position at or past the end returns null instead of throwing.
        if ((items != null) && (items.size() > position)) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Sets the thumbnail listener.
     */
    public void setListener(OneItemView.ItemListener listener) {this.listener = listener;}

    /**
     * Update the adapter with items to display.
     * 
     * @param items
     *            ArrayList of items

     */
    public void setItems(ArrayList<AdItem> items)
    {
        // The list is held by reference, not copied; null is accepted and gives a count of 0.
        this.items = items;

        notifyDataSetChanged();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// OVERRIDDEN METHODS ////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The cast expects object to be the BannerThumbnailView returned by instantiateItem.
        container.removeView((BannerThumbnailView) object);
    }

    @Override
    public int getCount()
    {
        if (items != null) {
            return items.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Reporting every page as gone makes the pager destroy and recreate all pages on
        // notifyDataSetChanged, so setItems always shows the new data.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {

        // get item
        final AdItem item = items.get(position);

        // create container
        final BannerThumbnailView itemViewContainer = new BannerThumbnailView(container.getContext());

        // init
        itemViewContainer.initView();

        // set layout
        itemViewContainer.setLayoutParams(new ViewGroup.LayoutParams(container.getWidth(), container.getHeight()));

        // listener
        itemViewContainer.setOnClickListener(new BannerItemClickListener(this, item, position));

        // bind item data
        if (item != null) {

            // calcuate values
            itemViewContainer.getNameTextView().setText(item.getName());
            // One line keeps a long name from growing the page; adjustTextSize then sets the
            // view's height and text size.
            itemViewContainer.getNameTextView().setLines(1);
            adjustTextSize(itemViewContainer.getNameTextView());
            // Sizes come from the layout params set above, i.e. the container's size when the page
            // is created; a container not yet laid out gives 0, and the main image is then not
            // loaded.
            sizeMainThumb(itemViewContainer, item);
            bindSecondaryThumb(itemViewContainer, item);
        }

        // The same view object is returned below, so destroyItem removes exactly this view and
        // isViewFromObject matches it by identity.
        container.addView(itemViewContainer);

        // save position
        itemViewContainer.setTag("BannerThumbnailNumber_" + String.valueOf(position));

        // return item
        return itemViewContainer;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // The page view is itself the key object, so identity comparison is enough.
        return view == object;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    // GENERAL UTILS
    // /////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Set name text size.
     * 
     * @param textView
     *            view.
     */

    private void adjustTextSize(TextView textView)
    {
        // make title view height fit
        textView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Padding is cleared so the full matched height goes to the text.
        textView.setPadding(0, 0, 0, 0);

        // do not handle text for tablets
        if (!DisplayUtils.isTablet(textView.getContext())) {
            // Tablets keep the view's existing text size; phones take the size from
            // BannerThumbnailView.getTextSize, applied in sp.
            boolean isPortrait = textView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // Portrait uses 90 percent of that size: a base of 20 gives 18 sp.
            if (isPortrait) {
                // text is 10% smaller in portrait mode
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BannerThumbnailView.getTextSize(textView.getContext()) * 0.9f);
            }
            else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BannerThumbnailView.getTextSize(textView.getContext()));
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    // THUMBS UTILS
    // /////////////////////////////////////////////////////////////////////////////////////////////////
    private void sizeMainThumb(final BannerThumbnailView itemViewContainer, AdItem item)
    {
        if (item != null) {

            // size the image
            final RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) itemViewContainer.getMainThumbView()
                    .getLayoutParams();
            // The main image takes 80 percent of the page height, e.g. 200 px gives 160 px; its
            // load width is the full page width.
            l.height = (int) (itemViewContainer.getLayoutParams().height * 0.8f);

            // Passes the page width, not the image view's width, as the size to load at.
            bindMainThumb(itemViewContainer, item, itemViewContainer.getLayoutParams().width, l.height);
        }
    }

    private void bindMainThumb(final BannerThumbnailView container, final AdItem item, int width, int height)
    {
        if (item != null) {

            // thumbnail corner radius
            int radius = DpUtils.dpToPx(container.getContext(), 4);

            // set color
            container.getMainThumbView().setImageBitmap(null);
            // The previous bitmap is cleared just above, and the colours are applied even when the
            // item has no image URL.
            container.getNameTextView().setTextColor(item.getTextColor());
            container.setItemBgColor(item.getBackgroundColor());

            // secondary thumb size is 20% of the width
            thumbSize = (int) (width * .2f);

            // load image
            if ((item.getMainThumbUrl() != null) && !item.getMainThumbUrl().equals("") && (width > 0) && (height > 0)) {

                // create transformation
                RoundedCornersTransform transformation = new RoundedCornersTransform(radius, 0);

                // load
                ImageLoader2.getLoader(container.getContext()).load(item.getMainThumbUrl()).transform(transformation).resize(width, height).centerCrop()
                        .noFade().into(container.getMainThumbView());

                // Runs only when a load was requested; an item with no URL or a zero width or
                // height skips both the load and this call.
                container.bindItem(item, width, height, radius);

            }

        }
    }

    private void bindSecondaryThumb(final BannerThumbnailView holder, AdItem thumb)
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.getSecondaryThumbView().getLayoutParams();

        // Uses the thumbSize from the preceding bindMainThumb: a 500 px page gives 100, so a 22 px
        // right margin and a -50 px bottom margin.
        layoutParams.height = thumbSize;
        layoutParams.width = thumbSize;
        // secondary thumb overlaps the bottom edge by half of its size
        layoutParams.rightMargin = (int) (thumbSize * 0.22);
        layoutParams.bottomMargin = (int) (thumbSize * 0.5) * -1;

        // A null or empty URL leaves the view as built, with no load.
        if ((thumb.getSecondaryThumbUrl() != null) && !thumb.getSecondaryThumbUrl().equals("")) {

            // Unlike the main image, no resize or corner transform is requested.
            ImageLoader2.getLoader(holder.getContext()).load(thumb.getSecondaryThumbUrl()).into(holder.getSecondaryThumbView());
        }
    }

}
