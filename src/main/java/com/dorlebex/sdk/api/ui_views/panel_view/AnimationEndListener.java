package com.dorlebex.sdk.api.ui_views.panel_view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends a panel button's click animation: the button is out of sight, so its owner is told it was
 * dismissed.
 */
class AnimationEndListener extends AnimatorListenerAdapter
{
    private final ButtonClickListener clickListener;

    AnimationEndListener(ButtonClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        PanelButtonView owner = clickListener.owner;
        if (owner.callback != null)
            owner.callback.onDismissed();
    }
}
