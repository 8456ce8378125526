package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.cybetec.calc.node.ui.UINodeNowPlayingIndicator;
import com.cybetec.ui.container.interfaces.IDynamicFocusView;

/**
 * The now-playing indicator: three bars of the node's text color, drawn while the node's article
 * is the play item and plays (its dynamic focus 7). The play state's changes redraw it.
 */
public class ViewNowPlaying extends View implements IDynamicFocusView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final UINodeNowPlayingIndicator mNode;

    public ViewNowPlaying(Context context, UINodeNowPlayingIndicator node) {
        super(context);
        mNode = node;
        mPaint.setColor(node.textStyle != null ? node.textStyle.color : Color.DKGRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mNode.dynamicFocus.inFocus(null)) {
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        float bar = size / 5;
        float left = (getWidth() - size) / 2 + bar / 2;
        float bottom = (getHeight() + size) / 2;
        float[] heights = {0.6f, 1f, 0.4f};
        for (int i = 0; i < heights.length; i++) {
            float x = left + i * bar * 1.5f;
            canvas.drawRect(x, bottom - size * heights[i], x + bar, bottom, mPaint);
        }
    }

    @Override
    public void onDynamicFocusChanged(int id) {
        if (id == 7) {
            invalidate();
        }
    }
}
