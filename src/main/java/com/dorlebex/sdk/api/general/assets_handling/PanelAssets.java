package com.dorlebex.sdk.api.general.assets_handling;

import android.content.Context;

import java.io.File;

/**
 * The images of the panel's buttons. Without its file a button paints its own shape.
 */
public class PanelAssets
{
    public enum PanelAssetType
    {
        PANEL_BUTTON_HANDLE("panel_button_handle.png"),
        PANEL_BUTTON_EXIT("panel_button_exit.png"),
        PANEL_BUTTON_ABOUT_DORLEBEX("panel_button_about.png"),
        PANEL_BUTTON_PARENTAL_LOCK("panel_button_parental_lock.png");

        final String fileName;

        PanelAssetType(String fileName)
        {
            this.fileName = fileName;
        }
    }

    public static File getAsset(Context context, PanelAssetType type)
    {
        return AssetsHelper.getAssetFile(context, type.fileName);
    }
}
