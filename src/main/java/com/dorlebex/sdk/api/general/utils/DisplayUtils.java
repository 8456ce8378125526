package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils
{
    /** Tablets draw the panel's glyphs this much bigger. */
    private static final float TABLET_SCALE = 1.5f;

    public static float getDensity(Context context)
    {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Factor from the glyphs' design units to pixels: the density, made bigger on tablets.
     */
    public static float getScaleFactor(Context context)
    {
        float density = getDensity(context);
        return isTablet(context) ? density * TABLET_SCALE : density;
    }

    /**
     * A large or extra-large screen counts as a tablet.
     */
    public static boolean isTablet(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
