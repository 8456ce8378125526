/*
 * Animates a float from mFrom to mTo over mDuration milliseconds on its own thread, reporting each
 * step to an AnimationListener about 30 times a second. Callbacks therefore run on this thread,
 * not the UI thread, and the last one has finish set to true.
 */
package com.cybetec.ui.anim;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class AnimationThread extends Thread {

    private AnimationListener mListener;
    private float mFrom;
    private float mTo;
    private int mDuration;
    /**
     * Default easing. With factor 2, a raw fraction of 0.5 becomes 1 - 0.5^4 = 0.9375.
     */
    private Interpolator mInterpolator = new DecelerateInterpolator(2f);

    public AnimationThread(int duration, float from, float to, AnimationListener listener) {
        this.mDuration = duration;
        this.mListener = listener;
        this.mFrom = from;
        this.mTo = to;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.mInterpolator = interpolator;
    }

    @Override
    public void run() {
        long animationStartTime = System.currentTimeMillis();
        long animationEndTime = animationStartTime + mDuration;

        if (mListener != null) {
            mListener.onProgress(mFrom, false);
        }
        while (true) {
            try {
                // 1000 / 30 is integer division, so each frame waits 33 ms. An interrupt skips the
                // frame instead of stopping the loop.
                Thread.sleep(1000 / 30);
            } catch (InterruptedException e) {
                continue;
            }
            long timeNow = System.currentTimeMillis();
            // Clamping to the end time makes the last frame use fraction 1 and satisfies the
            // equality test below, which ends the loop.
            if (timeNow > animationEndTime) {
                timeNow = animationEndTime;
            }
            final float normalizedTime = mInterpolator.getInterpolation(
                    ((float) (timeNow - animationStartTime)) / (animationEndTime - animationStartTime));
            boolean finish = false;
            // Example: from 0 to 100 over 300 ms, a frame at 150 ms elapsed gives progress 93.75
            // with the default interpolator.
            float progress = mFrom + (mTo - mFrom) * normalizedTime;
            if (timeNow == animationEndTime) {
                finish = true;
            }
            if (mListener != null) {
                mListener.onProgress(progress, finish);
            }

            if (finish) {
                break;
            }
        }
    }
}
