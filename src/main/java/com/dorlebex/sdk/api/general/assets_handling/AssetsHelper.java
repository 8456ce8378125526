package com.dorlebex.sdk.api.general.assets_handling;

import android.content.Context;

import java.io.File;

/**
 * Files (sounds, images) that the SDK keeps in the app's files folder. A file may be missing;
 * callers check before use.
 */
public class AssetsHelper
{
    static final String ASSETS_FOLDER = "dorlebex_assets";

    public enum AssetType
    {
        ITEM_CLICK("item_click.mp3");

        final String fileName;

        AssetType(String fileName)
        {
            this.fileName = fileName;
        }
    }

    public static File getAsset(Context context, AssetType type)
    {
        return getAssetFile(context, type.fileName);
    }

    static File getAssetFile(Context context, String fileName)
    {
        return new File(new File(context.getFilesDir(), ASSETS_FOLDER), fileName);
    }
}
