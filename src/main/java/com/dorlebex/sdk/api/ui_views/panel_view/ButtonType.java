package com.dorlebex.sdk.api.ui_views.panel_view;

/**
 * The kinds of panel buttons: the handle (open or close), exit, about and the parental lock.
 */
public enum ButtonType
{
    HANDLE_OPEN, HANDLE_CLOSE, EXIT, ABOUT_DORLEBEX, PARENTAL_LOCK
}
