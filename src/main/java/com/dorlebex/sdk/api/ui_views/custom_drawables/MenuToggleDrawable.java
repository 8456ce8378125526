/*
 * Renders a square toggle icon: a rounded square in iconColor, merged with a filled bar over the
 * half that faces the panel's side, and topped by a sign in a fixed colour that is a plus in
 * CLOSED_VIEW and an X in OPENED_VIEW. The constructor sizes the icon from a base of 142 scaled by
 * DisplayUtils, and onBoundsChange later replaces that size with the real bounds. The bar and
 * square rectangles are cached by updateRects, which runs on construction, on a bounds change and
 * on a panel type change, so draw only reads them. Both signs are made from one bar rotated about
 * the icon centre.
 */
package com.dorlebex.sdk.api.ui_views.custom_drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.dorlebex.sdk.api.general.utils.DisplayUtils;
import com.dorlebex.sdk.api.ui_views.panel_view.PANEL_TYPE;

/**
 * A menu toggle drawable for changing the content of the side panel view.
 * <p/>
 */
public class MenuToggleDrawable extends Drawable {

    /** **************************************************************************************************************** */
    /** ******************************************     PUBLIC METHODS     ***************************************************** */
    /** **************************************************************************************************************** */

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// GETTERS / SETTERS /////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setIconColor(int iconColor) {
        // Read only in draw, so the new colour shows at the next redraw.
        this.iconColor = iconColor;
    }

    public void setPanelType(PANEL_TYPE panelType) {
        this.panelType = panelType;

        // Rebuilds barRect so that the solid half moves to the new side.
        updateRects();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// OVERRIDDEN METHODS //////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Draws the background bar, the rounded square and the toggle sign (a plus when closed, a cross when opened).
     */
    @Override
    public void draw(Canvas canvas) {

        // Rotation center
        float originX = iconWidth * 0.5f;
        float originY = 0.5f * iconHeight;

        // Draw the background bar and the rounded square
        paint.setColor(iconColor);
        // Combines the colour's own alpha with the drawable alpha, e.g. colour alpha 255 with
        // setAlpha(128) gives 128; this overwrites the alpha that setAlpha put on the Paint.
        paint.setAlpha(Color.alpha(iconColor) * iconAlpha / 255);
        // Scales with the width: a 142 px icon gets a 20 px corner radius.
        float cornerRadius = 0.14084508f * iconWidth;
        // The bar is drawn with the same paint as the rounded square, so on the panel's side it
        // fills the corners the rounding leaves open and that half reads as square.
        canvas.drawRect(barRect, paint);
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint);

        float signLeft;
        float signTop;
        float signRight;
        float signBottom;
        float secondRotation;

        switch (state) {
            case CLOSED_VIEW:
                // Plus sign: an upright bar and the same bar turned by 90 degrees
                paint.setColor(Color.parseColor("#39b0c5"));
                // The sign uses iconAlpha alone, so its fixed colour is not affected by the alpha
                // of iconColor.
                paint.setAlpha(iconAlpha);
                // For a 142 px icon the bar spans x 62 to 80 and y 28 to 114: 18 px wide and
                // centred on both axes, so rotating it about the centre keeps it in place.
                signLeft = iconWidth * 0.43661973f;
                signTop = 0.1971831f * iconHeight;
                signRight = 0.5633803f * iconWidth;
                signBottom = 0.8028169f * iconHeight;
                canvas.drawRect(signLeft, signTop, signRight, signBottom, paint);
                // Opened here and closed by the restore after the switch; every branch that breaks
                // out must leave exactly one save open so that the final restore balances it.
                canvas.save();
                secondRotation = 90.0f;
                break;
            case OPENED_VIEW:
                // Cross sign: the bar turned by 45 and by -45 degrees
                paint.setColor(Color.parseColor("#39b0c5"));
                paint.setAlpha(iconAlpha);
                signLeft = iconWidth * 0.43661973f;
                signTop = 0.1971831f * iconHeight;
                signRight = 0.5633803f * iconWidth;
                signBottom = 0.8028169f * iconHeight;
                canvas.save();
                // The first diagonal is drawn inside its own save and restore, so the -45 degree
                // turn below starts from an unrotated canvas instead of adding to this 45.
                canvas.rotate(45.0f, originX, originY);
                canvas.drawRect(signLeft, signTop, signRight, signBottom, paint);
                canvas.restore();
                canvas.save();
                secondRotation = -45.0f;
                break;
            default:
                return;
        }
        // Turning the same bar by 90 degrees gives the horizontal stroke of the plus; turning it
        // by -45 gives the second diagonal of the X.
        canvas.rotate(secondRotation, originX, originY);
        canvas.drawRect(signLeft, signTop, signRight, signBottom, paint);
        canvas.restore();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Update width / height and updates all rectangles
        iconWidth = bounds.width();
        iconHeight = bounds.height();

        // The rectangles depend on the size, so they are rebuilt here; the size set in the
        // constructor holds only until bounds arrive.
        updateRects();
    }

    @Override
    public void setAlpha(int alpha) {
        // iconAlpha is the value draw uses; the Paint alpha set here does not last, because draw
        // sets the paint alpha again before each shape.
        iconAlpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    /** **************************************************************************************************************** */
    /** ******************************************     PRIVATE METHODS     ***************************************************** */
    /** **************************************************************************************************************** */
    private RectF backgroundRect, barRect;
    private Paint paint;
    private int iconColor, iconHeight, iconWidth;
    private int iconAlpha = 255;
    private PANEL_TYPE panelType;
    private ToggleState state;

    public enum ToggleState {
        CLOSED_VIEW, OPENED_VIEW
    }

    public MenuToggleDrawable(Context context, PANEL_TYPE panelType, ToggleState state) {

        // The 142 base is multiplied by this factor and truncated to int, e.g. a factor of 2.0
        // gives 284 px and 1.5 gives 213 px.
        float scaleFactor = DisplayUtils.getScaleFactor(context);

        // All glyphs have this width and height
        iconWidth = 142;
        iconHeight = 142;

        // Converts iconWidth and iconHeight to px
        iconWidth = (int) (iconWidth * scaleFactor);
        iconHeight = (int) (iconHeight * scaleFactor);

        iconColor = Color.parseColor("#ffffff");

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(iconColor);
        paint.setDither(true);

        // panelType must be set before updateRects runs below, since updateRects switches on it.
        this.panelType = panelType;
        this.state = state;

        updateRects();
    }

    /**
     * Updates the bar and background rectangles from the current size and panel type.
     */
    private void updateRects()
    {
        // The bar covers the half of the icon on the panel's side: the lower half for BOTTOM, the
        // left for LEFT, the upper for TOP and the right for RIGHT. Halves use integer division,
        // so a 285 px icon splits at 142.
        switch (panelType) {
            case BOTTOM:
                barRect = new RectF(0, iconHeight / 2, iconWidth, iconHeight);
                break;
            case LEFT:
                barRect = new RectF(0, 0, iconWidth / 2, iconHeight);
                break;
            case TOP:
                barRect = new RectF(0, 0, iconWidth, iconHeight / 2);
                break;
            case RIGHT:
                barRect = new RectF(iconWidth / 2, 0, iconWidth, iconHeight);
                break;
        }
        // The rounded square always covers the full icon size, whatever the panel type.
        backgroundRect = new RectF(0, 0, iconWidth, iconHeight);
    }
}
