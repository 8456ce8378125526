package com.dorlebex.sdk.api.picasso_related;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Rounds an image's corners, leaving a transparent margin around it.
 */
public class RoundedCornersTransform
{
    private final int radius;
    private final int margin;

    public RoundedCornersTransform(int radius, int margin)
    {
        this.radius = radius;
        this.margin = margin;
    }

    public Bitmap transform(Bitmap source)
    {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin,
            source.getHeight() - margin), radius, radius, paint);
        return output;
    }

    /** Part of the cache key, so differently rounded copies of one image are kept apart. */
    public String key()
    {
        return "rounded(" + radius + "," + margin + ")";
    }
}
