/*
 * Converts dp to pixels with the screen density, rounded to the nearest pixel: 10 dp at density
 * 1.5 gives 15.
 */
package com.dorlebex.sdk.api.general.utils;

import android.content.Context;

public class DpUtils
{
    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dpToPx(Context context, int dp)
    {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
