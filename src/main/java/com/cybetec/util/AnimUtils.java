package com.cybetec.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Animations that also report each step of their progress.
 */
public class AnimUtils {

    /**
     * Told at each frame with the interpolated progress (0 to 1) of the animation.
     */
    public interface TransformListener {
        void transform(float f, Transformation t);
    }

    /**
     * Loads the animation resource and calls the listener at every frame it draws.
     */
    public static Animation createAnimation(Context context, int animRes, final TransformListener listener) {
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        AnimationSet set = new AnimationSet(false) {
            @Override
            public boolean getTransformation(long currentTime, Transformation t) {
                boolean more = super.getTransformation(currentTime, t);
                long duration = getDuration();
                float f = duration > 0
                        ? (float) (currentTime - getStartTime() - getStartOffset()) / duration : 1f;
                f = Math.max(0f, Math.min(1f, f));
                if (listener != null) {
                    listener.transform(getInterpolator() != null ? getInterpolator().getInterpolation(f) : f, t);
                }
                return more;
            }
        };
        set.addAnimation(animation);
        set.setFillAfter(animation.getFillAfter());
        return set;
    }
}
