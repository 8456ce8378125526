package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cybetec.calc.node.ui.UINodeIndicatorColor;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.TextViewUtils;

/**
 * Draws node.count dots of the node's color (dark gray when it has none) in a row, centred, with the dot at node.current
 * (1-based) filled and the others as rings.
 */
public class DrawIndicatorColor extends DrawObjectBase<UINodeIndicatorColor> {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawIndicatorColor(UIContainerView parent, UINodeIndicatorColor node) {
        super(parent, node);
        // an indicator with no border color draws in dark gray
        mPaint.setColor(node.color != ParseUtils.NO_COLOR ? node.color : Color.DKGRAY);
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        if (!needDraw || node.count <= 0) {
            return;
        }
        // dots one rect height wide, half a dot apart, shrunk to fit the width
        float step = Math.min(node.rect.height() * 1.5f, (float) node.rect.width() / node.count);
        float radius = step / 3;
        float x = node.rect.exactCenterX() - step * (node.count - 1) / 2;
        mPaint.setStrokeWidth(Math.max(1, radius / 3));
        for (int i = 0; i < node.count; i++) {
            mPaint.setStyle(i == node.current - 1 ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * step, node.rect.exactCenterY(), radius, mPaint);
        }
    }

    @Override
    public void onLinkedPanelChanged(int layoutId, int contentId, int subContentId, String externalKey) {
        if (TextViewUtils.checkLinkedPanel(node.link, layoutId, externalKey)) {
            node.current = subContentId;
            invalidate();
        }
    }
}
