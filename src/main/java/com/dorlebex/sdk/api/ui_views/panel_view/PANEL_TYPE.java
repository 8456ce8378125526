package com.dorlebex.sdk.api.ui_views.panel_view;

/**
 * The screen edge that the panel opens from.
 */
public enum PANEL_TYPE
{
    TOP, BOTTOM, LEFT, RIGHT
}
