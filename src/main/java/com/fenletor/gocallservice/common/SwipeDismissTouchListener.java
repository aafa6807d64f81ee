/*
 * Tracks one touch gesture at a time: a down records the start X and opens a velocity tracker,
 * moves drag the view once they pass the touch slop, and an up or cancel decides between sliding
 * the view out and sliding it back. The fields mDownX, mSwiping and mVelocityTracker carry the
 * gesture's state between calls and are reset when it ends; a null tracker means no gesture is
 * open.
 */
package com.fenletor.gocallservice.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the view be swiped sideways out of sight. A swipe past half its width, or a fling, when
 * canDismiss allows it, slides the view out and calls onDismiss; then the view is put back in its
 * place for the next time. A shorter move slides it back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final long mAnimationTime;

    private float mDownX;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Scaled minimum fling velocity times 16, in pixels per second like velocityX below; a
        // slower release can only dismiss by distance.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                // Returning true claims the gesture, so the later move and up events reach this
                // listener.
                return true;

            case MotionEvent.ACTION_MOVE:
                // A move with no preceding down has no open tracker, is not handled, and onTouch
                // returns false.
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                // Once the finger passes the slop, swiping stays true for the rest of the gesture,
                // even if it comes back inside the slop; before that the view does not move.
                if (Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker == null) {
                    break;
                }
                float dx = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                // The unit of 1000 ms gives velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                // Cancel never dismisses. Example with width 400: a release at dx 250 passes 400 /
                // 2 = 200 and dismisses; at dx 80 it dismisses only on a fast enough fling whose
                // velocityX has the same sign as dx, so a fling back toward the start slides the
                // view home.
                boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                        && mCallbacks.canDismiss(mToken)
                        && (Math.abs(dx) > mView.getWidth() / 2
                        || (Math.abs(velocityX) >= mMinFlingVelocity && velocityX * dx > 0));
                if (dismiss) {
                    mView.animate().translationX(dx > 0 ? mView.getWidth() : -mView.getWidth())
                            .alpha(0).setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The view's animator keeps its listener for later animations,
                                    // so it is removed before any other animation on this view
                                    // could run onDismiss again.
                                    mView.animate().setListener(null);
                                    mCallbacks.onDismiss(mView, mToken);
                                    // Reset after onDismiss so the view sits in place and fully
                                    // opaque if it is shown again.
                                    mView.setTranslationX(0);
                                    mView.setAlpha(1);
                                }
                            });
                } else {
                    mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                // Each handled up or cancel releases and nulls the tracker, ending the gesture;
                // the next one needs a fresh down.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mSwiping = false;
                return true;
        }
        return false;
    }
}
