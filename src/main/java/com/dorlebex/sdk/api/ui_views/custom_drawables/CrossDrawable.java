/*
 * Draws an X as two lines from corner to corner of the drawable's bounds, using a round-capped
 * Paint whose colour comes from the constructor and whose stroke width is chosen from the
 * screen-size class of the given Context. The constructor builds the Paint once, and
 * onBoundsChange supplies the width and height that draw reads, so the lines have no length until
 * bounds are set. setAlpha and setColorFilter act directly on that Paint and hold for every later
 * draw.
 */
package com.dorlebex.sdk.api.ui_views.custom_drawables;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A cross drawable.
 * 
 */
public class CrossDrawable extends Drawable {

    /** **************************************************************************************************************** */
    /** ******************************************     PUBLIC METHODS     ***************************************************** */
    /** **************************************************************************************************************** */

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// CTOR //////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Default ctor for cross drawable.
     * 
     * @param context
     *            context for painting.
     * @param color
     *            cross color.
     */
    public CrossDrawable(Context context, int color)
    {
        // Field initializers run before this body, so the white default of color is replaced here;
        // this assignment must come before initPaint, which copies color into the new Paint.
        this.color = color;

        initPaint(context);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// OVERRIDDEN METHODS //////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    /**
     * Draws the two diagonal lines of the cross over the drawable bounds.
     */
    public void draw(Canvas canvas)
    {
        // Lines run from bottom-left to top-right and from top-left to bottom-right in local
        // coordinates starting at 0,0; before onBoundsChange both width and height are 0, so the
        // lines have zero length.
        canvas.drawLine(0, height, width, 0, paint);
        canvas.drawLine(0, 0, width, height, paint);

    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);

        width = bounds.width();
        height = bounds.height();
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Acts on the Paint itself, so the new alpha holds for every later draw until it is
        // changed again.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        paint.setColorFilter(cf);
    }

    /** **************************************************************************************************************** */
    /** ******************************************     PRIVATE METHODS     ***************************************************** */
    /** **************************************************************************************************************** */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * width and height mirror the current bounds and stay 0 until onBoundsChange runs; color
     * starts as white but the constructor overwrites it.
     */
    private int width, height, color = Color.WHITE;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// INITIALIZERS //////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Initialize cross shape painter.
     * 
     * @param context
     *            context for painting.
     */
    private void initPaint(Context context)
    {
        paint.setDither(true);

        // Replaces the field with a fresh anti-aliased Paint, so only the settings applied from
        // here on reach draw.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Stroke width is in pixels, taken as-is from computeStrokeWidth with no density scaling.
        paint.setStrokeWidth(computeStrokeWidth(context));
        // Round caps extend each line end by half the stroke width, so the ends of the X reach
        // slightly past the corners.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setDither(true);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// UTILITIES /////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Return the stroke width of the cross lines based on the screen size.
     * 
     * @param context
     *            the application context
     * @return the stroke width
     */
    private static int computeStrokeWidth(Context context)
    {
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size class and drops the
        // other flags packed into the same int, such as the long-screen and layout-direction bits.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Small, large and extra-large screens get 5 px and normal screens 8 px; any other value,
        // including SCREENLAYOUT_SIZE_UNDEFINED, falls through to 9 px.
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return 5;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return 8;
            default:
                return 9;
        }
    }
}
