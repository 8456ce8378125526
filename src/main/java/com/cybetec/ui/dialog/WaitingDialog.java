/*
 * Shows a full-screen, non-cancelable dialog while a task runs. The mode passed in sets how the
 * window treats the page behind it. When a spinner picture is given and its bitmap is found
 * through the manager's large-picture lookup, the layout's progress view is hidden and a rotating
 * image takes its place in the same frame. Otherwise the layout's own progress stays. Back never
 * closes the dialog; it only runs the listener set through setOnBackPressedListener.
 * onFullscreenChanged applies the status bar preference to the window again.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.model.data.Picture;
import com.cybetec.module.application.Preferences;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.image.BitmapLoader;

/**
 * The progress shown while a task runs. DIM dims the page under it, FRONT covers the page, and
 * HOUR_GLASS shows only the spinner. The template's spinner picture replaces the progress bar once
 * it is cached.
 */
public class WaitingDialog extends Dialog {

    private Runnable mOnBackPressedListener;

    public WaitingDialog(Context context, TaskRunMode mode, Picture spinner) {
        super(context, R.style.FullScreenDialog);
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.waiting_dialog);
        setCancelable(false);

        Window window = getWindow();
        if (window != null) {
            if (mode == TaskRunMode.DIM) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // 0.5 darkens the page behind to half.
                window.setDimAmount(0.5f);
            } else if (mode == TaskRunMode.FRONT) {
                // An opaque black background hides the page completely.
                window.setBackgroundDrawable(new ColorDrawable(0xFF000000));
            } else {
                // BG and HOUR_GLASS clear the dim, so the page stays fully visible under the
                // spinner.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }

        if (spinner != null) {
            showSpinner(spinner);
        }
    }

    private void showSpinner(Picture spinner) {
        BitmapLoader loader = NewManager.getInstance().findLargePicture(spinner.hash);
        Bitmap bitmap = loader != null ? loader.getBitmap(spinner.width, spinner.height, 0, 0) : null;
        // With no loader or no bitmap, the layout's own progress stays as it is.
        if (bitmap == null) {
            return;
        }
        View progress = findViewById(R.id.waiting_progress);
        // The default progress is hidden only after a bitmap is known to exist.
        progress.setVisibility(View.GONE);

        ImageView image = new ImageView(getContext());
        image.setImageBitmap(bitmap);
        ((FrameLayout) progress.getParent()).addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The 0.5 pivots relative to the image make it turn around its own centre. That is one
        // turn each 1000 ms, repeated forever at constant speed.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        image.startAnimation(rotate);
    }

    /**
     * Follows the app's status bar setting after the template changed it.
     */
    public void onFullscreenChanged() {
        if (getWindow() != null) {
            DeviceUtils.setWindowStatusBar(getWindow(), Preferences.getInstance().getStatusBar());
        }
    }

    /**
     * Back does not close the dialog; it runs this listener instead.
     */
    public void setOnBackPressedListener(Runnable listener) {
        mOnBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // With no listener set, back does nothing at all.
        if (mOnBackPressedListener != null) {
            mOnBackPressedListener.run();
        }
    }
}
