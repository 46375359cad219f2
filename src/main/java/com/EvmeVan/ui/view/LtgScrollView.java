/*
 * Extends ScrollView so that touch scrolling can be switched off, scroll changes are reported to a
 * listener, and scrolling can be animated with a completion callback. Each touch event, whether
 * intercepted or handled, updates a flag that says whether a finger is still down. onScrollChanged
 * reads that flag to tell movement made during a touch from other movement, such as a fling after
 * lift-off or animatedScrollTo.
 */
package com.EvmeVan.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ScrollView;

import com.EvmeVan.util.LtgUtilities;

public class LtgScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;
    private boolean enableScrolling = true;
    private boolean userScrolling = false;

    public LtgScrollView(Context context) {
        super(context);
    }

    public LtgScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LtgScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public boolean isScrollingEnabled() {
        return enableScrolling;
    }

    public void setScrollingEnabled(boolean enabled) {
        this.enableScrolling = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is disabled both touch handlers return false: this view neither steals
        // touches from its children nor consumes them, and the flag keeps its last value.
        boolean ret = false;

        if (enableScrolling) {
            // The flag turns false on ACTION_UP or ACTION_CANCEL. Fling movement after the finger
            // lifts is then not reported as user scrolling.
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            userScrolling = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            ret = super.onInterceptTouchEvent(ev);
        }

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;

        if (enableScrolling) {
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            userScrolling = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            ret = super.onTouchEvent(ev);
        }

        return ret;
    }

    public void animatedScrollTo(int y) {
        // Default duration is 300 ms; the variants without a callback pass one that does nothing.
        animatedScrollTo(y, 300);
    }

    public void animatedScrollTo(int y, int duration) {
        animatedScrollTo(y, duration, new LtgUtilities.LtgCallback() {
            @Override
            public void done() {

            }
        });
    }

    public void animatedScrollTo(int y, LtgUtilities.LtgCallback endCallback) {
        animatedScrollTo(y, 300, endCallback);
    }

    public void animatedScrollTo(int y, int duration, final LtgUtilities.LtgCallback endCallback) {
        // Animates through setScrollY from the current offset to y; disabling touch scrolling does
        // not block this.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.start();
        // The callback runs when the animation ends and also when it is cancelled.
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                endCallback.done();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                endCallback.done();
            }
        });
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);

        // Every change goes to onScrollChanged; changes made while a finger is down also go to
        // onUserScrollChanged, each with the new and previous vertical offset.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, y, oldY);
            if (userScrolling) {
                scrollViewListener.onUserScrollChanged(this, y, oldY);
            }
        }
    }
}
