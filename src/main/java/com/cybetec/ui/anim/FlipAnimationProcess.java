/*
 * Runs a two-phase page flip with Flip3dAnimation. The outgoing views go from 0 to 90 (or -90 for
 * the other direction); they are then hidden, and the incoming views are shown and go from the
 * opposite sign back to 0. Each phase runs all its views in parallel for 600 ms and moves on only
 * when the last of them ends, so a flip takes about 1200 ms. The caller's listener is then posted
 * to the container's message queue.
 */
package com.cybetec.ui.anim;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.CompleteListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class FlipAnimationProcess {

    private static int sResetCounter;
    private static final Object mResetSyncObject = new Object();


    private FlipAnimationProcess() {
    }

    public static void start(final View container, final List<BasePageContainerView> inViews, final List<BasePageContainerView> outViews, final int direction, final CompleteListener outListener, final int width, final int height) {
        // Incoming views stay hidden during the first phase, so only the outgoing pages are seen
        // moving.
        for (final BasePageContainerView view : inViews) {
            view.setVisibility(View.INVISIBLE);
        }
        for (final BasePageContainerView view : outViews) {
            view.setVisibility(View.VISIBLE);
        }
        float degree;
        if (direction == PagingAnimation.DIRECTION_RIGHT) {
            degree = 90;
        } else {
            degree = -90;
        }
        applyRotation(outViews, 0, degree, new CompleteListener() {
            @Override
            public void complete() {
                for (final BasePageContainerView view : outViews) {
                    view.setVisibility(View.INVISIBLE);
                }
                for (final BasePageContainerView view : inViews) {
                    view.setVisibility(View.VISIBLE);
                }
                float degree;
                if (direction == PagingAnimation.DIRECTION_RIGHT) {
                    degree = -90;
                } else {
                    degree = 90;
                }
                applyRotation(inViews, degree, 0, new CompleteListener() {
                    @Override
                    public void complete() {
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                if (outListener != null) {
                                    outListener.complete();
                                }
                            }
                        });
                    }
                }, width, height);
            }
        }, width, height);
    }


    /**
     * Calls listener once, after every view in viewList has ended its animation, or at once if the
     * list is empty.
     */
    private static void applyRotation(final List<BasePageContainerView> viewList, final float fromFlip, final float leftFlip, final CompleteListener listener, int width, int height) {
        final AtomicInteger pending = new AtomicInteger();

        final Runnable runEndRotation = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.complete();
                }
            }
        };

        // This extra count keeps pending above zero while animations are still being started, so a
        // completion that arrives early cannot fire the listener; the matching decrement after the
        // loop releases it. Example: two views take the count to 1, 2 and 3, it drops to 2 after
        // the loop, and the second completion reaches 0.
        pending.incrementAndGet();
        for (BasePageContainerView view : viewList) {
            pending.incrementAndGet();
            // The last two arguments are the centre of the given width and height. fillAfter keeps
            // the animation's end state applied after it ends.
            Flip3dAnimation rotation = new Flip3dAnimation(fromFlip, leftFlip, width/2f, height/2f);
            rotation.setDuration(600);
            rotation.setFillAfter(true);

            rotation.setInterpolator(new AccelerateInterpolator());

            PageAnimationLauncher.startAnimationForView(view, rotation, new CompleteListener() {
                @Override
                public void complete() {
                    if (pending.decrementAndGet() == 0) {
                        runEndRotation.run();
                    }
                }
            });
        }
        if (pending.decrementAndGet() == 0) {
            runEndRotation.run();
        }
    }


    private static void incrementCounter() {
        synchronized (mResetSyncObject) {
            sResetCounter++;
        }
    }

    private static void decrementCounter(Runnable rn) {
        synchronized (mResetSyncObject) {
            sResetCounter--;
            if (sResetCounter == 0) {
                rn.run();
            }
        }
    }

}
