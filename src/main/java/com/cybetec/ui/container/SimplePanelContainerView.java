package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.cybetec.calc.node.ui.UINodeContainerPanel;
import com.cybetec.util.LogSystem;

/**
 * A panel's container: it can be shown and hidden in place and drawn into a bitmap.
 */
public class SimplePanelContainerView extends SimpleContainerView {

    private final UINodeContainerPanel mPanelNode;

    public SimplePanelContainerView(Context context, UINodeContainerPanel node, PageContainerView pageView) {
        super(context, node, pageView);
        mPanelNode = node;
    }

    public int getPanelId() {
        return mPanelNode.panelId;
    }

    public String getPanelArticle() {
        return mPanelNode.articleId;
    }

    public void hide() {
        if (mPanelNode.visible) {
            mPanelNode.visible = false;
            setVisibility(GONE);
            onScreenChanged(false);
        }
    }

    public void show() {
        if (!mPanelNode.visible) {
            mPanelNode.visible = true;
            setVisibility(VISIBLE);
            onScreenChanged(true);
        }
    }

    /**
     * The panel drawn at its node size, or null when it has no size or memory runs out.
     */
    public Bitmap takeScreenshot() {
        int width = mPanelNode.rect.width();
        int height = mPanelNode.rect.height();
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        } catch (OutOfMemoryError e) {
            LogSystem.e("panel screenshot failed: " + e);
            return null;
        }
    }
}
