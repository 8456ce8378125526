package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.cybetec.calc.node.ui.UINodeCheckbox;
import com.cybetec.calc.node.ui.UINodeDrawObject;
import com.cybetec.calc.node.ui.UINodeRadioButton;
import com.cybetec.ui.container.UIContainerView;

/**
 * Draws a check box (a square, ticked while its field is checked) or a radio button (a circle,
 * filled while its field holds the button's group), at the left of the node's rect. A tap changes
 * the field through the node's touch node; the containers are then redrawn.
 */
public class DrawCheckBox extends DrawObjectBase<UINodeDrawObject> {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBox = new RectF();

    public DrawCheckBox(UIContainerView parent, UINodeDrawObject node) {
        super(parent, node);
        mPaint.setColor(Color.DKGRAY);
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        if (!needDraw) {
            return;
        }
        float size = Math.min(node.rect.width(), node.rect.height()) * 0.6f;
        float stroke = Math.max(2, size / 10);
        mBox.left = node.rect.left + stroke;
        mBox.top = node.rect.centerY() - size / 2;
        mBox.right = mBox.left + size;
        mBox.bottom = mBox.top + size;
        mPaint.setStrokeWidth(stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        if (node instanceof UINodeRadioButton) {
            UINodeRadioButton radio = (UINodeRadioButton) node;
            canvas.drawOval(mBox, mPaint);
            if (radio.field != null && radio.field.isSelected(radio.group)) {
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(mBox.centerX(), mBox.centerY(), size / 4, mPaint);
            }
        } else {
            UINodeCheckbox checkBox = (UINodeCheckbox) node;
            canvas.drawRect(mBox, mPaint);
            if (checkBox.field != null && checkBox.field.isChecked()) {
                canvas.drawLine(mBox.left + size * 0.2f, mBox.centerY(), mBox.left + size * 0.45f, mBox.bottom - size * 0.2f, mPaint);
                canvas.drawLine(mBox.left + size * 0.45f, mBox.bottom - size * 0.2f, mBox.right - size * 0.15f, mBox.top + size * 0.2f, mPaint);
            }
        }
    }
}
