/*
 * Fades the view to transparent over 250 ms while sliding it one full height or width toward the
 * edge the panel type names; the listener gets the animator's callbacks.
 */
package com.dorlebex.sdk.api.general.animations;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.dorlebex.sdk.api.ui_views.panel_view.PANEL_TYPE;

/**
 * Slides a panel button out toward the panel's edge and fades it.
 */
public class AnimationHelper
{
    private static final long DURATION = 250;

    public static void animate(View view, PANEL_TYPE panelType, Animator.AnimatorListener listener)
    {
        ViewPropertyAnimator animator = view.animate().alpha(0f).setDuration(DURATION).setListener(listener);
        switch (panelType)
        {
            case TOP:
                // Negative moves up; the size is read now, so a view not yet measured (size 0)
                // only fades.
                animator.translationY(-view.getHeight());
                break;
            case BOTTOM:
                animator.translationY(view.getHeight());
                break;
            case LEFT:
                animator.translationX(-view.getWidth());
                break;
            case RIGHT:
                animator.translationX(view.getWidth());
                break;
        }
        animator.start();
    }
}
