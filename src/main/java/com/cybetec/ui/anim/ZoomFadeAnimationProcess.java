package com.cybetec.ui.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.CompleteListener;

/**
 * Opening: the incoming page grows from the centre and fades in over the outgoing one. Closing:
 * the outgoing page shrinks to the centre and fades out over the incoming one. The listener runs
 * once the animated page has finished.
 */
public class ZoomFadeAnimationProcess {

    /** The scale a page starts from when opening and ends at when closing. */
    private static final float SMALL_SCALE = 0.5f;

    private final BasePageContainerView mInView;
    private final BasePageContainerView mOutView;
    private final int mDuration;
    private final CompleteListener mListener;

    public ZoomFadeAnimationProcess(BasePageContainerView inView, BasePageContainerView outView,
                                    int duration, CompleteListener listener) {
        mInView = inView;
        mOutView = outView;
        mDuration = duration;
        mListener = listener;
    }

    public void startOpenAnimation() {
        mOutView.setVisibility(View.VISIBLE);
        mInView.setVisibility(View.VISIBLE);
        mInView.bringToFront();
        PageAnimationLauncher.startAnimationForView(mInView, create(SMALL_SCALE, 1f, 0f, 1f), new CompleteListener() {
            @Override
            public void complete() {
                mOutView.setVisibility(View.INVISIBLE);
                if (mListener != null) {
                    mListener.complete();
                }
            }
        });
    }

    public void startCloseAnimation() {
        mInView.setVisibility(View.VISIBLE);
        mOutView.setVisibility(View.VISIBLE);
        mOutView.bringToFront();
        PageAnimationLauncher.startAnimationForView(mOutView, create(1f, SMALL_SCALE, 1f, 0f), new CompleteListener() {
            @Override
            public void complete() {
                mOutView.setVisibility(View.INVISIBLE);
                if (mListener != null) {
                    mListener.complete();
                }
            }
        });
    }

    private Animation create(float fromScale, float toScale, float fromAlpha, float toAlpha) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(fromScale, toScale, fromScale, toScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
        set.setDuration(mDuration);
        return set;
    }
}
