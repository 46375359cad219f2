/*
 * Draws a horizontal fill that grows from the left by scaling a full-size child on X, optionally
 * under an overlay of evenly spaced divider lines. setProgress turns a value into a 0 to 100
 * percentage, rounding it to whole segments when the split overlay is on. setProgressWithAnimation
 * then either sets the scale at once or runs a ScaleAnimation from the last target; if the bar has
 * not been laid out yet, the change waits for the first layout. The colour setters change the fill
 * or line colour directly, or animate between two ARGB colours.
 */
package com.EvmeVan.ui.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.R;

public class LtgProgressBar extends FrameLayout {

    // Views
    private LinearLayout progressView;
    private SplitLinesView splitLinesView;

    // Constants
    private final int NUM_SPLIT = 20;

    // Field for split progress bar
    private int minValue = 0;
    /**
     * maxValue is read only by the split-mode rounding; minValue is subtracted in both modes.
     */
    private int maxValue = 100;
    private boolean isSplitBar = false;

    // Scale the fill last settled on or is animating towards
    private float targetScale = 0f;

    public LtgProgressBar(Context context) {
        super(context);
        initProgressBar(context);
    }

    public LtgProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initProgressBar(context);
    }

    public LtgProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initProgressBar(context);
    }

    /**
     * Set progress to current progress bar without animation
     * @param progress
     */
    public void setProgress(int progress) {
        setProgress(progress, 0);
    }

    /**
     * Set progress with animation to current progress bar
     * @param progress
     * @param duration
     */
    public void setProgress(int progress, int duration) {
        // Outside split mode this offset is passed on unchanged and treated as a percentage, so 50
        // gives a half fill whatever maxValue is.
        int value = progress - minValue;

        if (isSplitBar) {
            // Example with min 0 and max 100: each part is 5; progress 37 leaves 2 over (0.4 of a
            // part) and rounds down to 35, while 38 leaves 3 (0.6) and rounds up to 40.
            float progressPart = (maxValue - minValue) / (float) NUM_SPLIT;
            float lastPart = (float) value % progressPart;
            float newProgress = (float) value - lastPart;
            // && binds tighter than ||, so the second test means any positive value below one part
            // still shows a full first segment: progress 1 gives newProgress 0, which becomes 5.
            if (lastPart / progressPart >= 0.5 || newProgress < progressPart && value > 0) {
                newProgress += progressPart;
            }
            // Converts the rounded value back to a percentage of the range, truncating toward
            // zero.
            value = (int) (newProgress * 100 / (maxValue - minValue));
        }

        setProgressWithAnimation(value, duration);
    }

    /**
     * Set if current progress bar is a split bar
     * @param isSplitBar
     */
    public void setIsSplitBar(boolean isSplitBar) {
        this.isSplitBar = isSplitBar;
        // The overlay is added after the fill, so it is drawn on top of it.
        if (isSplitBar) {
            addView(splitLinesView);
        } else {
            removeView(splitLinesView);
        }
    }

    /**
     * Set progress bar color
     * @param color
     */
    public void setProgressColor(int color) {
        progressView.setBackgroundColor(color);
    }

    /**
     * Set progress bar background
     * @param drawable
     */
    public void setProgressDrawable(Drawable drawable) {
        progressView.setBackground(drawable);
    }

    /**
     * Set min value to progress bar
     * @param minValue
     */
    public void setMin(int minValue) {
        this.minValue = minValue;
    }

    /**
     * Set max value to progress bar
     * @param maxValue
     */
    public void setMax(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setSplitLinesColor(int color) {
        splitLinesView.setLinesColor(color);
    }

    /**
     * Set split lines with color changed
     * @param colorFrom
     * @param colorTo
     */
    public void setSplitLinesColor(int colorFrom, int colorTo) {
        setSplitLinesColor(colorFrom, colorTo, 300);
    }

    /**
     * Set split lines with color changed in a certain time
     * @param colorFrom
     * @param colorTo
     * @param duration  Duration time between colors
     */
    public void setSplitLinesColor(int colorFrom, int colorTo, int duration) {
        // ArgbEvaluator blends each channel of the two colours; every frame goes through the
        // single-colour setter, which redraws the lines.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                setSplitLinesColor((Integer)animator.getAnimatedValue());
            }
        });

        colorAnimation.setDuration(duration);
        colorAnimation.start();
    }

    /**
     * Set progress view with color changed
     * @param colorFrom
     * @param colorTo
     */
    public void setProgressColor(int colorFrom, int colorTo) {
        setProgressColor(colorFrom, colorTo, 300);
    }

    /**
     * Set progress view with color changed in a certain time
     * @param colorFrom
     * @param colorTo
     * @param duration  Duration time between colors
     */
    public void setProgressColor(int colorFrom, int colorTo, int duration) {
        // Each frame goes through setProgressColor(int), which replaces any drawable set by
        // setProgressDrawable with a plain colour.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                setProgressColor((Integer)animator.getAnimatedValue());
            }
        });

        colorAnimation.setDuration(duration);
        colorAnimation.start();
    }

    private void initProgressBar(Context context) {
        progressView = new LinearLayout(context);
        progressView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Default fill colour comes from resources; scaleX 0 shows an empty bar, and pivot 0
        // anchors the scaling at the left edge.
        progressView.setBackgroundColor(getResources().getColor(R.color.highlight2));
        progressView.setScaleX(0);
        progressView.setPivotX(0);

        addView(progressView);

        splitLinesView = new SplitLinesView(context);
        splitLinesView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A transparent background leaves the fill visible underneath; setting any background
        // drawable also lets a LinearLayout run onDraw, where the lines are drawn.
        splitLinesView.setBackgroundColor(0);
    }

    private void setProgressWithAnimation(final int progress, final int duration) {
        // Width is 0 before the first layout, so the change is replayed from a global layout
        // listener that removes itself after one call; if the width is still 0 then, the retry
        // registers a new listener.
        if (progressView.getWidth() == 0) {
            progressView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setProgressWithAnimation(progress, duration);
                    progressView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            // A zero duration or a target of 0 skips the animation and sets the scale directly;
            // targetScale is updated in both branches so the next animation starts from it.
            if (duration > 0 && progress > 0) {
                // Scales X from the previous target to the new one with Y fixed at 1; with no
                // pivot given, the scaling is anchored at the left edge.
                ScaleAnimation animation = new ScaleAnimation(targetScale, (float) progress / 100, 1f, 1f);
                targetScale = (float) progress / 100;
                animation.setDuration(duration);
                // fillAfter holds the last frame until the end listener replaces the animation
                // with the matching scaleX property.
                animation.setFillAfter(true);
                animation.setInterpolator(new DecelerateInterpolator());

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        progressView.clearAnimation();
                        progressView.setScaleX((float) progress / 100);
                    }
                });

                progressView.startAnimation(animation);
                // A view Animation is applied on top of the view's own scaleX, so the property is
                // set to 1 while it runs; a scaleX of 0 would otherwise hide the whole animation.
                progressView.setScaleX(1f);
            } else {
                targetScale = (float) progress / 100;
                progressView.setScaleX((float) progress / 100);
            }
        }
    }

    /**
     * Transparent overlay that draws NUM_SPLIT - 1 vertical lines across its full height, using
     * the outer class's constant.
     */
    private class SplitLinesView extends LinearLayout {

        private int splitLineColor = 0xFFFFFFFF;

        public SplitLinesView(Context context) {
            super(context);
        }

        public SplitLinesView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SplitLinesView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        @SuppressLint("DrawAllocation")
        protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Example: width 400 gives space 20 and lines at x = 20, 40, up to 380; the edges at 0
            // and 400 get no line.
            float space = (float) getWidth() / NUM_SPLIT;
            float currentX = space;

            Paint linePaint = new Paint();
            linePaint.setColor(splitLineColor);
            // Line thickness is 1.5 dp converted to pixels for the current screen density.
            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics());
            linePaint.setStrokeWidth(lineWidth);

            // drawLines reads four floats per line (x0, y0, x1, y1), so with NUM_SPLIT 20 the 19
            // lines need 76 entries.
            float[] points = new float[(NUM_SPLIT - 1) * 4];

            for (int i = 0; i < NUM_SPLIT - 1; i++) {
                points[i * 4 + 2] = currentX;
                points[i * 4] = currentX;
                points[i * 4 + 1] = 0;
                points[i * 4 + 3] = getHeight();
                currentX += space;
            }
            canvas.drawLines(points, 0, points.length, linePaint);
        }

        public void setLinesColor(int color) {
            splitLineColor = color;
            // postInvalidate queues a redraw and may also be called off the UI thread.
            postInvalidate();
        }
    }
}
