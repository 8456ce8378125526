/*
 * Shows one EPUB page whose web view comes from the EpubBook. Only the most recently focused
 * instance, held in a static field, keeps an active web view. When a screen moves to the top, that
 * instance freezes into a bitmap snapshot and gives up its web view. The incoming view attaches
 * its own web view but leaves it inactive. When a screen change is not to the top, this view frees
 * its web view and the focused one reattaches and reactivates its own.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeEpub;
import com.cybetec.epub.EpubBook;
import com.cybetec.epub.EpubWebView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.ui.container.interfaces.IScreenPosition;

public class ViewEpub extends FrameLayout implements IFocus, IScreenChanged, ILifeCycle, IScreenPosition {

    /**
     * The instance that last gained focus. onDelete clears it so a deleted view is not kept.
     */
    static ViewEpub currentViewEpub;

    UINodeEpub node;
    EpubBook book;

    Bitmap bitmap;
    boolean drawBitmap;

    EpubWebView webView;

    public ViewEpub(Context context, UINodeEpub node, EpubBook book) {
        super(context);

        setWillNotDraw(false);

        this.node = node;
        this.book = book;
    }

    @Override
    public void onFocusObtained(boolean isXScroll, boolean toTop) {
        updateWebView();
        if (webView != null) {
            webView.setActive(true);
        }
        currentViewEpub = this;
    }

    @Override
    public void onScreenChanged(boolean toTop) {
        if (toTop) {
            if (currentViewEpub != null && currentViewEpub != this) {
                if (currentViewEpub != this) {
                    // The focused page's web view is replaced by a picture of itself while another
                    // screen is on top.
                    currentViewEpub.drawBitmap();
                }
                updateWebView();
                if (webView != null) {
                    webView.setActive(false);
                }
            }
        } else {
            // This view gives up its web view so the focused page can take back a live, active
            // one.
            freeWebView();
            if (currentViewEpub != null && currentViewEpub != this) {
                currentViewEpub.updateWebView();
                if (currentViewEpub.webView != null) {
                    currentViewEpub.webView.setActive(true);
                }
            }
        }
    }

    private void drawBitmap() {
        freeBitmap();
        if (webView != null) {

            try {
                // The snapshot has the size of the node rect. On OutOfMemoryError drawBitmap stays
                // false and the page is drawn blank, but the web view is freed either way.
                bitmap = Bitmap.createBitmap(node.rect.width(), node.rect.height(), Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap));
                drawBitmap = true;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            freeWebView();
        }
    }

    private void updateWebView() {
        freeBitmap();
        drawBitmap = false;
        if (webView != null) {
            // An attached web view is kept. A fresh one is fetched only after freeWebView has run.
            return;
        }
        removeAllViews();
        // The book supplies the view for this page id. It may still be attached elsewhere, so it
        // is detached before being added here.
        webView = book.getViewForPage(node.pageId);
        if (webView != null) {
            if (webView.getParent() != null) {
                ((ViewGroup)webView.getParent()).removeView(webView);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            addView(webView, params);
        }
    }

    private void freeWebView() {
        removeAllViews();
        webView = null;
    }

    private void freeBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public Rect getSizeRect() {
        return node.rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawBitmap && bitmap != null) {
            // The snapshot is drawn in onDraw, before children are dispatched. It shows only while
            // the web view is removed.
            canvas.drawBitmap(bitmap, 0, 0, new Paint());
        }
    }

    @Override
    public void onDelete() {
        freeBitmap();
        freeWebView();
        if (currentViewEpub == this) {
            currentViewEpub = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public int getScrollXPos() {
        // The page does not report any scroll offset. Both getters return 0.
        return 0;
    }

    @Override
    public int getScrollYPos() {
        return 0;
    }
}
