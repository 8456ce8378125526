/*
 * Handles taps on a PanelButtonView by first notifying the owner's callback, if one is set, and
 * then playing the press animation when the owner's animationMode is 1.
 */
package com.dorlebex.sdk.api.ui_views.panel_view;

import android.view.View;

import com.dorlebex.sdk.api.general.animations.AnimationHelper;

class ButtonClickListener implements View.OnClickListener
{
    final PanelButtonView owner;
    ButtonClickListener(PanelButtonView instance)
    {
        owner = instance;
    }

    @Override
    public void onClick(View v)
    {
        if (owner.callback != null)
            owner.callback.onClicked();

        // Values other than 0 and 1 have no effect.
        switch (owner.animationMode)
        {
            case 0:
                // none
                break;
            case 1:
                // animate
                AnimationHelper.animate(v, owner.panelType, new AnimationEndListener(this));
                break;
        }
    }
}
