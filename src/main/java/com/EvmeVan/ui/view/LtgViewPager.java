package com.EvmeVan.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose swiping can be switched off and whose page change animation can be given a
 * fixed duration and an interpolator. Pages still change through setCurrentItem when swiping is
 * off.
 */
public class LtgViewPager extends ViewPager {

    /**
     * ViewPager's own easing curve (quintic ease-out), used until another interpolator is set.
     */
    private static final Interpolator DEFAULT_INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    private boolean pagingEnabled = true;
    /**
     * Fixed scroll duration in ms; a negative value keeps the duration ViewPager asks for.
     */
    private int scrollDuration = -1;
    private Interpolator interpolator = DEFAULT_INTERPOLATOR;

    public LtgViewPager(Context context) {
        super(context);
    }

    public LtgViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns swiping between pages on or off. When off, touches are neither intercepted nor
     * consumed, so the pages' own views still get them.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    /**
     * Makes every animated page change, including the settle after a swipe, last the given
     * number of milliseconds.
     */
    public void setScrollDuration(int duration) {
        this.scrollDuration = duration;
        installScroller();
    }

    /**
     * Sets the easing of animated page changes.
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator != null ? interpolator : DEFAULT_INTERPOLATOR;
        installScroller();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    /**
     * Replaces ViewPager's private scroller with one using the current duration and interpolator.
     * The interpolator of a Scroller is fixed at construction, so a new one is made each time. If
     * the field can't be reached the pager keeps its own scroller.
     */
    private void installScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, new FixedDurationScroller(getContext(), interpolator, scrollDuration));
        } catch (Exception e) {
            Log.e("LTG", "Can't set the ViewPager scroller", e);
        }
    }

    /**
     * A Scroller that ignores the duration it is asked for when a fixed one is set.
     */
    private static class FixedDurationScroller extends Scroller {

        private final int duration;

        FixedDurationScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            this.duration = duration;
        }

        // The four-argument startScroll passes its default duration on to this one.
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration >= 0 ? this.duration : duration);
        }
    }
}
