/*
 * Serves a picture bundled in the app's assets to the decoding and GIF paths of BitmapLoader,
 * opening a new asset stream on each open() call. getFile copies the asset once into the cache
 * folder under "assets/" for readers that need a file, and later calls reuse that copy.
 */
package com.cybetec.util.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A picture bundled in the app's assets.
 */
public class AssetBitmapLoader extends BitmapLoader {

    private final Context mContext;
    private final String mPath;

    public AssetBitmapLoader(Context context, String assetPath) {
        mContext = context;
        mPath = assetPath;
    }

    @Override
    public InputStream open() throws IOException {
        return mContext.getAssets().open(mPath);
    }

    /**
     * A copy of the asset in the cache folder, made on the first call, for readers that need a
     * file; null when the copy fails.
     */
    @Override
    public File getFile() {
        // The copy keeps the asset's relative path, so "img/a.png" lands at
        // cache/assets/img/a.png, and a file already there is returned without reading the asset
        // again.
        File file = new File(mContext.getCacheDir(), "assets/" + mPath);
        if (file.exists()) {
            return file;
        }
        file.getParentFile().mkdirs();
        try {
            InputStream is = open();
            OutputStream os;
            try {
                os = new FileOutputStream(file);
            } catch (IOException e) {
                // Closes the asset stream when the output file cannot be opened, because the later
                // finally covers only the copy loop.
                is.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
            } finally {
                is.close();
                os.close();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written copy so that the exists check does not return it on the
            // next call.
            file.delete();
            return null;
        }
    }

    @Override
    protected boolean isGif() {
        return mPath.toLowerCase().endsWith(".gif");
    }
}
