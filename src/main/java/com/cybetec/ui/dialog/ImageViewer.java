/*
 * Shows the pictures as full-screen pages of a ViewPager. The adapter builds an ImageView for each
 * page only when the pager asks for it, and removes it when the pager drops it. A tap on any
 * picture cancels the dialog, while forceCancel closes it without the cancel listener. The start
 * index is clamped into the list before the pager is shown.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cybetec.R;

import java.util.List;

/**
 * Full-screen pages of pictures, swiped one by one, opened on the picture tapped.
 */
public class ImageViewer extends Dialog {

    /**
     * A picture and its full size in pixels.
     */
    public static class Item {
        public Drawable drawable;
        public int maxW;
        public int maxH;
    }

    private final ViewPager mPager;

    public ImageViewer(Context context, final List<Item> items, int start) {
        super(context, R.style.FullScreenDialog);
        setCancelable(true);

        mPager = new ViewPager(context);
        // An opaque black backing behind pictures that do not fill the screen.
        mPager.setBackgroundColor(0xFF000000);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so the key and the
                // view are the same object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageDrawable(items.get(position).drawable);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The key is the view, as in instantiateItem, so it can be removed directly.
                container.removeView((View) object);
            }
        });
        // Start 5 with 3 items gives 2, and -1 gives 0. An empty list gives min(start, -1), which
        // max turns into 0. false jumps to the page without a scroll animation.
        mPager.setCurrentItem(Math.max(0, Math.min(start, items.size() - 1)), false);
        setContentView(mPager);
    }

    /**
     * Closes the viewer without telling the cancel listener.
     */
    public void forceCancel() {
        setOnCancelListener(null);
        dismiss();
    }
}
