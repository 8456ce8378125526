/*
 * Chooses and runs page transition animations. createOpenAnimation and createCloseAnimation map a
 * page's openAnimation or closeAnimation code and its type to an animation resource id, with -1
 * meaning none. createAnimation turns that id into an Animation, or null for -1, and
 * startAnimationForView runs it and reports completion, at once when there is nothing to run.
 * startShiftAnimation moves two pages by layout margins on a timer, and startPagingAnimation hands
 * off to PagingAnimation.
 */
package com.cybetec.ui.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cybetec.R;
import com.cybetec.model.data.Page;
import com.cybetec.ui.NormalPageContainer;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.CompleteListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class PageAnimationLauncher.
 */
public class PageAnimationLauncher {

    /**
     * Start paging animation.
     *
     * @param container the container
     * @param fromView  the from view
     * @param toView    the to view
     * @param isForward the is forward
     * @param width     the width
     * @param height    the height
     * @param isClosing the is closing
     * @param listener  the listener
     */
    public static void startPagingAnimation(final FrameLayout container,
                                            final NormalPageContainer fromView, final NormalPageContainer toView, final boolean isForward, int width, int height, final boolean isClosing, final CompleteListener listener) {
        // The instance is not stored; the call does nothing beyond constructing it.
        new PagingAnimation(container, fromView, toView, isForward, width, height, isClosing, listener);

    }

    public static int createOpenAnimation(Page page) {
        return createOpenAnimation(page, false);
    }

    /**
     * closeToOpposite is passed through to page.getScrollDirection, so it matters only for page
     * types 0 to 2.
     */
    public static int createOpenAnimation(Page page, boolean closeToOpposite) {
        int animation = -1;
        int openAnim = page.m.openAnimation;
        // Code 0 means the animation follows the page type; any other code picks fade, none or
        // zoom.
        if (openAnim == 0) {
            switch (page.m.type) {
                case 0:
                case 1:
                case 2:
                    // Page types 0, 1 and 2 share this mapping by scroll direction, while types 3
                    // to 6 below use a fixed resource whatever the direction.
                    switch(page.getScrollDirection(closeToOpposite)){
                        case 0:
                            animation = R.anim.scroll_top_in;
                            break;
                        case 1:
                            animation = R.anim.scroll_left_in;
                            break;
                        case 2:
                            animation = R.anim.scroll_right_in;
                            break;
                        default:
                            animation = R.anim.scroll_bottom_in;
                            break;
                    }
                    break;
                case 3:
                    animation = R.anim.scroll_top_in;
                    break;
                case 4:
                    animation = R.anim.scroll_bottom_in;
                    break;
                case 5:
                    animation = R.anim.scroll_left_in;
                    break;
                case 6:
                    animation = R.anim.scroll_right_in;
                    break;
                // Any other page type keeps -1, so no open animation runs.
                default:
                    break;
            }
        } else {
            switch (openAnim) {
                case 3:
                    animation = R.anim.fade_in;
                    break;
                // Code 5 leaves -1, which createAnimation turns into null; every other nonzero
                // code except 3 zooms.
                case 5:
                    // no animation
                    break;
                default:
                    animation = R.anim.zoom_in;
                    break;
            }
        }

        return animation;
    }


    public static int createCloseAnimation(Page page) {
        return createCloseAnimation(page, false);
    }

    /**
     * Mirrors createOpenAnimation. For types 0 and 1, each direction maps to the opposite-named
     * exit (0 to scroll_bottom_out, 1 to scroll_right_out), while type 2 keeps the same name as
     * its entry (0 to scroll_top_out). Example: type 0 with direction 1 opens with scroll_left_in
     * and closes with scroll_right_out.
     */
    public static int createCloseAnimation(Page page, boolean closeToOpposite) {
        int animation = -1;
        int closeAnim = page.m.closeAnimation;
        if (closeAnim == 0) {
            switch (page.m.type) {
                case 0:
                case 1:
                    switch(page.getScrollDirection(closeToOpposite)){
                        case 0:
                            animation = R.anim.scroll_bottom_out;
                            break;
                        case 1:
                            animation = R.anim.scroll_right_out;
                            break;
                        case 2:
                            animation = R.anim.scroll_left_out;
                            break;
                        default:
                            animation = R.anim.scroll_top_out;
                            break;
                    }
                    break;
                case 2:
                    switch(page.getScrollDirection(closeToOpposite)){
                        case 0:
                            animation = R.anim.scroll_top_out;
                            break;
                        case 1:
                            animation = R.anim.scroll_left_out;
                            break;
                        case 2:
                            animation = R.anim.scroll_right_out;
                            break;
                        default:
                            animation = R.anim.scroll_bottom_out;
                            break;
                    }
                    break;
                case 3:
                    animation = R.anim.scroll_top_out;
                    break;
                case 4:
                    animation = R.anim.scroll_bottom_out;
                    break;
                case 5:
                    animation = R.anim.scroll_left_out;
                    break;
                case 6:
                    animation = R.anim.scroll_right_out;
                    break;
                default:
                    break;
            }
        } else {
            // Same code rules as opening: 3 fades, 5 gives -1 and anything else zooms.
            switch (closeAnim) {
                case 3:
                    animation = R.anim.fade_out;
                    break;
                case 5:
                    // no animation
                    break;
                default:
                    animation = R.anim.zoom_out;
                    break;
            }
        }

        return animation;
    }


    /**
     * Creates the animation.
     *
     * @param context  the context
     * @param id       the id
     * @param duration the duration
     * @return the animation
     */
    public static Animation createAnimation(final Context context, final int id, final int duration) {
        // -1 is the no-animation value from createOpenAnimation and createCloseAnimation.
        // Returning null makes startAnimationForView complete at once.
        if (id != -1) {
            Animation anim = AnimationUtils.loadAnimation(context, id);
            // The resource's own duration is replaced by the one passed in.
            anim.setDuration(duration);
            return anim;
        } else {
            return null;
        }
    }

    /**
     * Start animation.
     *
     * @param view         the view
     * @param anim         the anim
     * @param onCompleated animation complited listener
     */
    public static void startAnimationForView(final View view, final Animation anim, final CompleteListener onCompleated) {
        // With no animation, the listener runs synchronously on the caller's thread; otherwise it
        // runs later from the view's message queue.
        if (anim == null) {
            if (onCompleated != null) {
                onCompleated.complete();
            }
        } else {
            // Setting the listener replaces any listener already set on this Animation object.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (onCompleated != null) {
                        // Posting defers the listener until after onAnimationEnd has returned.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                onCompleated.complete();
                            }
                        });
                    }
                }
            });
            view.startAnimation(anim);
        }
    }


    /**
     * Slides outPage away and inPage into its place over duration ms by changing FrameLayout
     * margins, starting from the values in each page's getPage().b. The distance is outPage's
     * height for vertical types and its width for horizontal ones. The direction depends on
     * inPage's type: 3 moves both pages up, 5 left, 6 right and any other type down.
     */
    public static void startShiftAnimation(final BasePageContainerView inPage, final BasePageContainerView outPage, final int duration, final CompleteListener outListener) {
        final FrameLayout.LayoutParams layoutIn;

        final long startTime = System.currentTimeMillis();

        layoutIn = (FrameLayout.LayoutParams) inPage.getLayoutParams();

        final int sizeForChange;
        // inPage is first placed a full distance away on the side it enters from, so its first
        // frame starts away from its final position.
        switch (inPage.getPage().m.type) {
            case 3:
                sizeForChange = outPage.getPage().b.height;
                layoutIn.topMargin = inPage.getPage().b.top + sizeForChange;
                break;
            case 5:
                sizeForChange = outPage.getPage().b.width;
                layoutIn.leftMargin = inPage.getPage().b.left + sizeForChange;
                break;
            case 6:
                sizeForChange = outPage.getPage().b.width;
                layoutIn.leftMargin = inPage.getPage().b.left - sizeForChange;
                break;
            default:
                sizeForChange = outPage.getPage().b.height;
                layoutIn.topMargin = inPage.getPage().b.top - sizeForChange;
                break;
        }
        inPage.setLayoutParams(layoutIn);

        // The timer ticks every 20 ms on its own thread and only posts work to inPage, so every
        // layout change happens on the UI thread. The timer is cancelled in the final frame.
        final Timer t = new Timer();
        // A one-element array lets the anonymous classes change a flag captured from this method.
        // It stops ticks already queued before the timer was cancelled from finishing a second
        // time.
        final boolean[] finished = new boolean[1];
        t.schedule(new TimerTask() {
            @Override
            public void run() {


                inPage.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fraction of duration elapsed since startShiftAnimation was called. It
                        // can pass 1 between ticks, which the branch below treats as done.
                        float hz = (System.currentTimeMillis() - startTime) / (float) duration;
                        if (hz >= 1) {
                            if (finished[0]) {
                                return;
                            }
                            finished[0] = true;

                            // Both pages are put back at their getPage().b positions and outPage
                            // is hidden, so later layout sees them at rest.
                            FrameLayout.LayoutParams outParams = (FrameLayout.LayoutParams) outPage.getLayoutParams();
                            outParams.leftMargin = outPage.getPage().b.left;
                            outParams.topMargin = outPage.getPage().b.top;
                            outPage.setLayoutParams(outParams);
                            outPage.setVisibility(View.INVISIBLE);

                            FrameLayout.LayoutParams inParams = (FrameLayout.LayoutParams) inPage.getLayoutParams();
                            inParams.leftMargin = inPage.getPage().b.left;
                            inParams.topMargin = inPage.getPage().b.top;
                            inPage.setLayoutParams(inParams);

                            if (outListener != null) {
                                outListener.complete();
                            }
                            t.cancel();
                        } else {
                            // Linear progress. Example: with duration 400, outPage height 800 and
                            // type 3, a tick at 100 ms gives hz 0.25 and size 200, so outPage's
                            // top margin is top - 200 and inPage's is top + 600.
                            int size = (int) (hz * sizeForChange);
                            FrameLayout.LayoutParams outParams = (FrameLayout.LayoutParams) outPage.getLayoutParams();
                            FrameLayout.LayoutParams inParams = (FrameLayout.LayoutParams) inPage.getLayoutParams();

                            switch (inPage.getPage().m.type) {
                                case 3:
                                    outParams.topMargin = outPage.getPage().b.top - size;
                                    inParams.topMargin = inPage.getPage().b.top + sizeForChange - size;
                                    break;
                                case 5:
                                    outParams.leftMargin = outPage.getPage().b.left - size;
                                    inParams.leftMargin = inPage.getPage().b.left + sizeForChange - size;
                                    break;
                                case 6:
                                    outParams.leftMargin = outPage.getPage().b.left + size;
                                    inParams.leftMargin = inPage.getPage().b.left - sizeForChange + size;
                                    break;
                                default:
                                    outParams.topMargin = outPage.getPage().b.top + size;
                                    inParams.topMargin = inPage.getPage().b.top - sizeForChange + size;
                                    break;
                            }

                            outPage.setLayoutParams(outParams);
                            inPage.setLayoutParams(inParams);
                        }

                    }
                });
            }
        }, 0, 20);
    }
}
