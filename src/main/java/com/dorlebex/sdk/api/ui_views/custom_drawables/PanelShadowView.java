/*
 * A View that paints a blurred black rounded rectangle as a shadow, offset from the view's own
 * bounds by amounts that depend on the panel's type and handle position. setPanel must be called
 * before the first size change, because onSizeChanged calls updateShadowRect, which switches on
 * both stored values and throws if either is null. setPanel does not recompute the rectangle
 * itself; the new values are used at the next size change. onDraw only paints the cached rectangle
 * with the paint built once in the constructor.
 */
package com.dorlebex.sdk.api.ui_views.custom_drawables;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.dorlebex.sdk.api.general.utils.DpUtils;
import com.dorlebex.sdk.api.ui_views.panel_view.HANDLE_POSITION;
import com.dorlebex.sdk.api.ui_views.panel_view.PANEL_TYPE;

/**
 * Custom shadow view for the SidePanel background.
 */
public class PanelShadowView extends View {

    /** **************************************************************************************************************** */
    /** ******************************************     PUBLIC METHODS     ***************************************************** */
    /** **************************************************************************************************************** */

    /**
     * Sets the panel type and the handle position used to place the shadow.
     * 
     * @param panelType
     * @param handlePosition
     */
    public void setPanel(PANEL_TYPE panelType, HANDLE_POSITION handlePosition)
    {
        this.panelType = panelType;
        this.handlePosition = handlePosition;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// CTOR //////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Default constructor.
     * 
     * @param context
     *            Context
     */
    public PanelShadowView(Context context)
    {

        super(context);

        // Builds the paint and the empty rectangle before any size change or draw can read them.
        initPaint();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// OVERRIDDEN METHODS //////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDraw(Canvas canvas)
    {
        // shadowRect and cornerRadius are already in pixels, set by updateShadowRect and
        // initPaint.
        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        updateShadowRect();
    }

    /** **************************************************************************************************************** */
    /** ******************************************     PRIVATE METHODS     ***************************************************** */
    /** **************************************************************************************************************** */
    private Paint shadowPaint;
    private RectF shadowRect;
    private float cornerRadius;
    private PANEL_TYPE panelType;
    private HANDLE_POSITION handlePosition;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// INITIALIZERS //////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Initialize the shadow painter.
     */
    private void initPaint()
    {
        int blurRadius = DpUtils.dpToPx(getContext(), 3);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.parseColor("#000000"));
        // Blurs the rectangle's edges over a 3 dp radius converted to pixels; NORMAL blurs both
        // inside and outside the edge.
        shadowPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        shadowRect = new RectF();
        // Corner radius is 4 dp in pixels and stays fixed for the life of the view.
        cornerRadius = DpUtils.dpToPx(getContext(), 4);

        // Set view layer type to LAYER_TYPE_SOFTWARE
        setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);
    }

    /**
     * Computes shadow view rectangle and batches the next draw.
     */
    private void updateShadowRect()
    {
        // Horizontal extents come from the view width; 12 dp is the sideways shift and 10 dp the
        // vertical shift, both converted to pixels.
        int viewSize = getWidth();
        int offset = DpUtils.dpToPx(getContext(), 12);
        int shadowHeight = DpUtils.dpToPx(getContext(), 10);
        // TOP panels move the shadow up by shadowHeight and every other panel type moves it down.
        // Within each, CENTER insets both sides by offset, END shifts the rectangle right by
        // offset, and any other handle position shifts it left.
        switch (panelType) {
            case TOP:
                switch (handlePosition) {
                    case CENTER:
                        // Worked with offset 24, shadowHeight 20 and a 300 by 100 view: (24, -20,
                        // 276, 80), so the top 20 px lie above the view.
                        shadowRect.set(offset, -shadowHeight, viewSize - offset, getHeight() - shadowHeight);
                        break;
                    case END:
                        shadowRect.set(offset, -shadowHeight, viewSize + offset, getHeight() - shadowHeight);
                        break;
                    default:
                        shadowRect.set(-offset, -shadowHeight, viewSize - offset, getHeight() - shadowHeight);
                        break;
                }
                break;
            default:
                switch (handlePosition) {
                    case CENTER:
                        // Same example for a non-TOP panel: (24, 20, 276, 120), reaching 20 px
                        // below the view.
                        shadowRect.set(offset, shadowHeight, viewSize - offset, getHeight() + shadowHeight);
                        break;
                    case END:
                        shadowRect.set(offset, shadowHeight, viewSize + offset, getHeight() + shadowHeight);
                        break;
                    default:
                        shadowRect.set(-offset, shadowHeight, viewSize - offset, getHeight() + shadowHeight);
                        break;
                }
                break;

        }

        // Requests a redraw so that onDraw picks up the new rectangle.
        invalidate();
    }
}
