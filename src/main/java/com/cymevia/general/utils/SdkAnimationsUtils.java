/*
 * Animates Views for the SDK, keeping no state beyond the duration constants. The click press runs
 * as two chained phases: a scale-down to 0.85, and then, from its end callback, a scale-up back to
 * 1.0. The caller's listener is attached only to that second phase. Fades run through an
 * AnimatorSet, while the slides use the view's own property animator, which starts without an
 * explicit start call. A rotation spinner and a list-item pop-in round out the set.
 */
package com.cymevia.general.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * KsdkAnimations
 * Consist of helper functions for animating views
 *
 */

public class SdkAnimationsUtils {

    /**
     * Durations are in milliseconds. The default click runs 100 ms down plus 150 ms up, so about
     * 250 ms in all, and slide-ins use 100 ms while slide-outs use 150 ms.
     */
    public final static int ENTER_ANIMATION_TIME = 100;
    public final static int EXIT_ANIMATION_TIME = 150;
    public final static int TOUCH_DELAY_ANIMATION_TIME = 2500;

    public static void animateClick(final View view, final Animator.AnimatorListener animatorListener) {
        final AnimatorSet animatorSetScaleDown = new AnimatorSet();
        animatorSetScaleDown.playTogether(
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.85f),
                ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.85f));
        animatorSetScaleDown.setDuration(ENTER_ANIMATION_TIME);
        animatorSetScaleDown.setInterpolator(new DecelerateInterpolator());
        // Only onAnimationEnd does work here. It builds and starts the scale-up phase, so the view
        // cannot get back to full size until the shrink has finished.
        animatorSetScaleDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AnimatorSet animatorSetScaleUp = new AnimatorSet();
                animatorSetScaleUp.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleY", 0.85f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleX", 0.85f, 1f));
                animatorSetScaleUp.setDuration(EXIT_ANIMATION_TIME);
                animatorSetScaleUp.setInterpolator(new AccelerateInterpolator());
                // The caller's listener sees only the scale-up phase. Its onAnimationStart fires
                // when the view begins growing back, and its onAnimationEnd fires once the view is
                // at scale 1.0 again. A null listener simply gets no callbacks.
                if (animatorListener != null) {
                    animatorSetScaleUp.addListener(animatorListener);
                }

                animatorSetScaleUp.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSetScaleDown.start();
    }

    /**
     * Same two-phase press as the overload above, but with caller-chosen millisecond durations for
     * the shrink and the grow. For example, passing 50 and 300 gives a quick dip and a slow
     * recovery.
     */
    public static void animateClick(final View view, final Animator.AnimatorListener animatorListener, final int enterDuration, final int exitDuration) {
        final AnimatorSet animatorSetScaleDown = new AnimatorSet();
        animatorSetScaleDown.playTogether(
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.85f),
                ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.85f));
        animatorSetScaleDown.setDuration(enterDuration);
        animatorSetScaleDown.setInterpolator(new DecelerateInterpolator());
        animatorSetScaleDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AnimatorSet animatorSetScaleUp = new AnimatorSet();
                animatorSetScaleUp.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleY", 0.85f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleX", 0.85f, 1f));
                animatorSetScaleUp.setDuration(exitDuration);
                animatorSetScaleUp.setInterpolator(new AccelerateInterpolator());
                if (animatorListener != null) {
                    animatorSetScaleUp.addListener(animatorListener);
                }

                animatorSetScaleUp.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSetScaleDown.start();
    }

    /**
     * The start alpha is forced, so a fade-in always begins fully transparent and a fade-out fully
     * opaque, whatever the view's alpha was. Fade-in decelerates and fade-out accelerates.
     */
    public static void animateFade(View view, boolean isFadeIn, long duration, Animator.AnimatorListener animatorListener) {
        AnimatorSet animatorSet = new AnimatorSet();
        if (isFadeIn) {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.setDuration(duration);
            animatorSet.addListener(animatorListener);

            animatorSet.start();
        } else {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(view, "alpha", 1f, 0f));
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.setDuration(duration);
            animatorSet.addListener(animatorListener);

            animatorSet.start();
        }

    }

    public static void animateTopBarSlideIn(View topBarLayout) {
        // Translation 0 returns the bar to its laid-out position, so this undoes
        // animateTopBarSlideOut.
        topBarLayout.animate().translationY(0).setDuration(ENTER_ANIMATION_TIME).setInterpolator(new DecelerateInterpolator());
    }

    public static void animateTopBarSlideOut(View topBarLayout) {
        // Moving up by the bar's own measured height hides it just above its laid-out top. If the
        // view has not been measured yet, the height is 0 and the bar does not move.
        topBarLayout.animate().translationY(-1 * topBarLayout.getMeasuredHeight()).setDuration(EXIT_ANIMATION_TIME).setInterpolator(new AccelerateInterpolator());
    }

    public static void animateRelatedContainerLandscapeSlideIn(View relatedContainer) {
        relatedContainer.animate().translationY(0).setDuration(ENTER_ANIMATION_TIME).setInterpolator(new DecelerateInterpolator());
    }

    /**
     * translateDistance is in pixels. A positive value moves the container down, and
     * animateRelatedContainerLandscapeSlideIn brings it back to 0.
     */
    public static void animateRelatedContainerLandscapeSlideOut(View relatedContainer, int translateDistance) {
        relatedContainer.animate().translationY(translateDistance).setDuration(EXIT_ANIMATION_TIME).setInterpolator(new AccelerateInterpolator());
    }

    /**
     * Rotates about the view's centre, since both pivots are 0.5 relative to itself. One full turn
     * takes 450 ms and repeats until the view's animation is cleared. The linear interpolator
     * keeps the speed steady across each turn.
     */
    public static void animateRotate(View v) {
        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 360f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(450);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        v.startAnimation(rotateAnimation);
    }

    /**
     * The scale goes from 0.52 to 1 over 350 ms while the alpha goes from 0 to 1 over 470 ms, so
     * the fade finishes 120 ms after the item reaches full size. The started set is returned so
     * the caller can cancel it.
     */
    public static AnimatorSet animateListItem(Context context, View listItem, Animator.AnimatorListener animatorListener) {
        AnimatorSet allAnim = new AnimatorSet();
        allAnim.playTogether(
                ObjectAnimator.ofFloat(listItem, "scaleX", 0.52f, 1).setDuration(350),
                ObjectAnimator.ofFloat(listItem, "scaleY", 0.52f, 1).setDuration(350),
                ObjectAnimator.ofFloat(listItem, "alpha", 0, 1).setDuration(470));
        allAnim.setTarget(listItem);

        if (animatorListener != null) {
            allAnim.addListener(animatorListener);
        }

        allAnim.start();

        return allAnim;
    }
}
