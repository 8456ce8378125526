/*
 * Contract through which video code shows or hides a loading indicator and reaches a
 * SurfaceHolder.
 */
package com.cybetec.media1;

import android.view.SurfaceHolder;

public interface VideoHolderCallback {
    void showLoadingIcon(boolean show);
    SurfaceHolder getHolder();
}
