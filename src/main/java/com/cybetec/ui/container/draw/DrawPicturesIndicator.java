/*
 * Draws a row of count icons for a paged panel, drawn at the rect's height and centred in its
 * width, with the item at the 1-based current position drawn using the focused picture.
 * onLinkedPanelChanged sets current from the panel's sub-content id and repaints. Two
 * ImageLoaders, both created with scale type and corners of 0, supply the normal and the focused
 * bitmap.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.cybetec.calc.node.ui.UINodeIndicatorPictures;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.util.text.TextViewUtils;
import com.cybetec.util.thread.BackgroundThread;

public class DrawPicturesIndicator extends DrawObjectBase<UINodeIndicatorPictures> implements ILifeCycle,
        ILoadContent {

    private ImageLoader bgImageLoader;

    private ImageLoader bgFocusedImageLoader;

    /**
     * Reused for every icon; it only carries that icon's translation.
     */
    private Matrix drawMatrix = new Matrix();

    public DrawPicturesIndicator(UIContainerView parent, UINodeIndicatorPictures node) {
        super(parent, node);
    }

    @Override
    public void loadContent(CreationMonitor monitor, BackgroundThread thread) {
        // Both loaders invalidate the parent when their bitmap arrives, so icons appear as they
        // load.
        bgImageLoader = new ImageLoader(node.picture, 0, 0);
        bgImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
            @Override
            public void onUpdate(BitmapDrawable newDrawable) {
                invalidate();
            }
        });
        bgImageLoader.setMonitor(monitor, thread);
        bgImageLoader.run();

        bgFocusedImageLoader = new ImageLoader(node.focusedPicture, 0, 0);
        bgFocusedImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
            @Override
            public void onUpdate(BitmapDrawable newDrawable) {
                invalidate();
            }
        });
        bgFocusedImageLoader.setMonitor(monitor, thread);
        bgFocusedImageLoader.run();
    }

    @Override
    public void deleteContent() {
        if (bgImageLoader != null) {
            bgImageLoader.destroy();
            bgImageLoader = null;
        }
        if (bgFocusedImageLoader != null) {
            bgFocusedImageLoader.destroy();
            bgFocusedImageLoader = null;
        }
    }

    @Override
    public boolean isStaticContent() {
        // Always reports static content, whatever the node says.
        return true;
    }
    
    /**
     * Draw for canvas
     *
     * @param canvas the Canvas will be drawn
     */
    @Override
    public void drawOnCanvas(Canvas canvas) {
        if (needDraw) {
            BitmapDrawable icon = bgImageLoader != null ? bgImageLoader.getDrawable() : null;
            BitmapDrawable iconF = bgFocusedImageLoader != null ? bgFocusedImageLoader.getDrawable() : null;
            int height = node.rect.height();
            int left, top, icon_width, icon_width_f;
            // Widths are scaled to the rect height with the aspect ratio kept, using integer
            // maths; for example, a 40x20 picture in a 30-high rect gives 60.
            icon_width = (node.picture.width * height) / node.picture.height;
            icon_width_f = (node.focusedPicture.width * height) / node.focusedPicture.height;
            // The gap between icons is half a normal icon's width.
            int x_delta = icon_width / 2;
            // For example, count 3, icon 60, focused icon 80 and gap 30 give 2*60 + 80 + 2*30 =
            // 260.
            int all_width = (node.count - 1) * icon_width + icon_width_f + (node.count - 1)
                    * x_delta;

            // icons are centered horizontally, the current one uses the focused picture
            left = node.rect.left + (node.rect.width() - all_width) / 2;
            top = node.rect.top;
            for (int i = 0; i < node.count; i++) {
                BitmapDrawable useIcon;
                // The translation is set before left advances, so it marks this icon's left edge.
                drawMatrix.setTranslate(left, top);
                // current is 1-based; a value of 0 or past count draws only normal icons.
                if (i == node.current - 1) {
                    useIcon = iconF;
                    if (useIcon != null) {
                        useIcon.setBounds(0, 0, icon_width_f, height);
                    }
                    // left advances even when the bitmap is missing, so icons keep their places
                    // while loading.
                    left += (icon_width_f + x_delta);
                } else {
                    useIcon = icon;
                    if (useIcon != null) {
                        useIcon.setBounds(0, 0, icon_width, height);
                    }
                    left += (icon_width + x_delta);
                }
                // An icon is skipped until its bitmap has loaded and while it is recycled.
                if (useIcon != null && !useIcon.getBitmap().isRecycled()) {
                    int count = canvas.getSaveCount();
                    canvas.save();
                    canvas.concat(drawMatrix);
                    useIcon.draw(canvas);
                    canvas.restoreToCount(count);
                }

            }
        }
    }

    @Override
    public void onLinkedPanelChanged(int layoutId, int contentId, int subContentId, String externalKey) {
        if (TextViewUtils.checkLinkedPanel(node.link, layoutId, externalKey)) {
            // The panel's sub-content id becomes the focused position.
            node.current = subContentId;
            invalidate();
        }
    }

    @Override
    public void onDelete() {
        deleteContent();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
