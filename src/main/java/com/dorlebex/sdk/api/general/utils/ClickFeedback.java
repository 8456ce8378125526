package com.dorlebex.sdk.api.general.utils;

import android.view.View;

/**
 * The pressed look of a tapped view: it shrinks a little and comes back, then the end action runs.
 */
public class ClickFeedback
{
    private static final float PRESSED_SCALE = 0.9f;

    /**
     * @param pressDuration   milliseconds to shrink
     * @param releaseDuration milliseconds to come back
     */
    public static void animate(final View view, final Runnable endAction, int pressDuration, final int releaseDuration)
    {
        view.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(pressDuration).withEndAction(new Runnable()
        {
            @Override
            public void run()
            {
                view.animate().scaleX(1f).scaleY(1f).setDuration(releaseDuration).withEndAction(endAction).start();
            }
        }).start();
    }
}
