/*
 * Animates a row of three dots as a loading indicator, lighting each in turn. After the view is
 * inflated from XML, onFinishInflate picks three bright colours, darkens each through
 * LtgUtilities.darkenColor with 0.6f, paints every dot dark and starts the loop. The loop is a
 * chain of delayed posts on one Handler. Attaching the view cancels pending posts and restarts the
 * loop from the first dot, and detaching cancels them. A LoaderView built in code never gets
 * onFinishInflate, so its colour arrays stay null and onAttachedToWindow returns without
 * animating.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.util.LtgUtilities;

public class LoaderView extends LinearLayout {

    private int[] progressPointsColors;
    private int[] progressPointsDarkColors;
    /**
     * Every step of the loop is posted here, so removeCallbacksAndMessages(null) stops the whole
     * chain at once.
     */
    private final Handler handler = new Handler();

    public LoaderView(Context context) {
        super(context);
        init();
    }

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.loader_view, this);
    }

    @Override
    protected void onFinishInflate() {
        // The loops below index the three-entry colour arrays by child position, so the view may
        // have at most three children.
        super.onFinishInflate();
        progressPointsColors = new int[]{
                getResources().getColor(R.color.sky),
                getResources().getColor(R.color.highlight2),
                getResources().getColor(R.color.red)};
        progressPointsDarkColors = new int[]{
                LtgUtilities.darkenColor(progressPointsColors[0], 0.6f),
                LtgUtilities.darkenColor(progressPointsColors[1], 0.6f),
                LtgUtilities.darkenColor(progressPointsColors[2], 0.6f)
        };
        for(int i=0; i<getChildCount(); i++) {
            LtgUtilities.changeShapeBackgroundColor(getChildAt(i), progressPointsDarkColors[i]);
        }
        // The loop begins right away. Posts run even while the view is detached, which is why
        // onAttachedToWindow clears them before starting again.
        promoteProgressPoints(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (progressPointsDarkColors == null) {
            return;
        }
        // Cancels any running chain before starting a new one, so only one chain of posts ever
        // drives the dots. Two chains would light them out of step.
        handler.removeCallbacksAndMessages(null);
        for(int i=0; i<getChildCount(); i++) {
            LtgUtilities.changeShapeBackgroundColor(getChildAt(i), progressPointsDarkColors[i]);
        }
        promoteProgressPoints(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pending posts, which hold this view, from running after it leaves the window.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Each dot stays lit 150 ms while the previous one dims. After the third, a pause of 150 + 300
     * ms follows, so a full cycle takes 750 ms. The loop runs while the view is attached to a window.
     */
    private void promoteProgressPoints(final int i) {
        // Index 0 dims nothing because the final step of the previous cycle has already dimmed dot
        // 2.
        if (i > 0) {
            LtgUtilities.changeShapeBackgroundColor(getChildAt(i - 1), progressPointsDarkColors[i - 1]);
        }
        LtgUtilities.changeShapeBackgroundColor(getChildAt(i), progressPointsColors[i]);

        // Dots 0 and 1 hand over to the next dot. Dot 2 instead ends the cycle through the pause
        // branch.
        if (i < 2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    promoteProgressPoints(i + 1);
                }
            }, 150);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Dims the last dot, so all three are dark during the 300 ms pause.
                    LtgUtilities.changeShapeBackgroundColor(getChildAt(i), progressPointsDarkColors[i]);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            promoteProgressPoints(0);
                        }
                    }, 300);
                }
            }, 150);
        }
    }
}
