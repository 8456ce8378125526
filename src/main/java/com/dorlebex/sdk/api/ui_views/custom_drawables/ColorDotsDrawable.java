/*
 * Paints a white rounded square sized to the drawable's bounds, with six overlapping filled
 * circles placed at fixed fractions of the width and height. onBoundsChange must run before draw
 * gives visible output, because it sets the width, the height, the RectF used on older platforms
 * and the corner radius, and all of these are zero until then. The single Paint is recoloured
 * before each shape by setPaintColor, which folds the alpha stored by setAlpha into every colour,
 * so a new alpha takes effect at the next draw.
 */
package com.dorlebex.sdk.api.ui_views.custom_drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * A rounded white drawable with colored dots. <p>
 */
public class ColorDotsDrawable extends Drawable {

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// MEMBERS ////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Paint paint;
    /**
     * Pixel size of the current bounds, written by onBoundsChange; every position and radius in
     * draw is scaled from these two values.
     */
    private int width, height, backgroundColor;
    private float cornerRadius;
    private RectF bounds;
    /**
     * Drawable-level opacity from 0 to 255 set through setAlpha; the default 255 leaves each
     * colour's own alpha unchanged.
     */
    private int alpha = 255;

    /** **************************************************************************************************************** */
    /** ******************************************     PUBLIC METHODS     ***************************************************** */
    /** **************************************************************************************************************** */

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// CTOR AND INITIALIZERS ///////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Default ctor.
     */
    public ColorDotsDrawable()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new RectF();
        backgroundColor = Color.WHITE;

        setupPaint();
    }

    private void setupPaint()
    {
        paint.setDither(true);
    }

    private void setPaintColor(int color)
    {
        paint.setColor(color);
        // Scales the colour's alpha by the drawable alpha: a colour alpha of 200 with
        // setAlpha(128) gives 200 * 128 / 255 = 100. The multiply comes before the divide so that
        // integer arithmetic does not round the ratio down to zero.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // ///////////////////////////////// OVERRIDDEN METHODS //////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    /**
     * Draws the rounded background and the colored dots.
     */
    public void draw(Canvas canvas)
    {
        // Draw the white rounded background
        setPaintColor(Color.parseColor("#ffffff"));

        // The overload taking four float edges exists only from API 21; earlier versions use the
        // RectF rebuilt in onBoundsChange, which holds the same 0, 0, width, height box.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(0, 0, width, height, cornerRadius, cornerRadius, paint);
        }
        else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        }

        // Worked for 100 by 100 bounds: radius 16, yellow at (50,35), red (31,62), blue (69,62),
        // orange (30,45), green (70,45), white (50,58). The circles overlap and each later one
        // paints over the earlier ones, so the white dot ends on top.
        float circleRadius = width * 0.16f;
        float colorsBaseline = height * 0.35f;
        float line2Offset = width * 0.31f;

        // Yellow circle
        setPaintColor(Color.parseColor("#f8de46"));
        // width / 2 is integer division done before the float conversion, so an odd width of 101
        // puts the centre at 50.
        float YellowX = width / 2;
        float YellowY = colorsBaseline;
        canvas.drawCircle(YellowX, YellowY, circleRadius, paint);

        // Red circle
        setPaintColor(Color.parseColor("#e13333"));
        float RedX = line2Offset;
        float RedY = height * 0.62f;
        canvas.drawCircle(RedX, RedY, circleRadius, paint);

        // Blue circle
        setPaintColor(Color.parseColor("#4aaed3"));
        float BlueX = width - line2Offset;
        float BlueY = 0.62f * height;
        canvas.drawCircle(BlueX, BlueY, circleRadius, paint);

        // Orange circle
        setPaintColor(Color.parseColor("#f5f8a850"));
        float OrangeX = width * 0.3f;
        float OrangeY = height * 0.45f;
        canvas.drawCircle(OrangeX, OrangeY, circleRadius, paint);

        // Green circle
        setPaintColor(Color.parseColor("#f5b0d63a"));
        float GreenX = width - 0.3f * width;
        float GreenY = 0.45f * height;
        canvas.drawCircle(GreenX, GreenY, circleRadius, paint);

        // White circle
        setPaintColor(Color.parseColor("#ffffff"));
        float WhiteX = width / 2;
        float WhiteY = 0.58f * height;
        canvas.drawCircle(WhiteX, WhiteY, circleRadius, paint);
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
        // Coordinates start at 0,0 rather than at bounds.left and bounds.top, so the shapes are
        // always placed from the canvas's local origin.
        this.bounds = new RectF(0, 0, width, height);

        // Corner radius is a tenth of the width on both axes, e.g. 10 px for 100 px bounds.
        cornerRadius = 0.1f * width;
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Only stored here; it reaches the Paint when draw next calls setPaintColor, so it takes
        // effect at the next draw.
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        paint.setColorFilter(cf);
    }
}
