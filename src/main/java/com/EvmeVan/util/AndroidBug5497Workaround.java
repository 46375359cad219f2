/*
 * Resizes the activity's content view so it stays above the soft keyboard. The constructor takes
 * child 0 of the android.R.id.content frame, caches its layout params and the action bar, and
 * listens for global layout passes on it. On each pass, when the visible window height has
 * changed, it rewrites that child's height and requests layout. The content view must be set
 * before assistActivity, since child 0 is read at once.
 */
package com.EvmeVan.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * This class is for resizing the activity when the virtual keyboard on Android is showing.
 */
public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass resizes unless the visible height is also 0.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private ActionBar actionBar;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        actionBar = activity.getActionBar();
    }

    public static void assistActivity(Activity activity) {
        // No reference is kept here; the registered listener holds this instance.
        new AndroidBug5497Workaround(activity);
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int actionBarSize = 0;
            if (actionBar != null)
                actionBarSize = actionBar.getHeight();
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A gap over a quarter of the root height counts as a keyboard: with a root of 2000
            // and a visible height of 1200, the gap is 800, over 500, so the height becomes 1200
            // minus the action bar. A 100 px status-bar gap falls to the else branch.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - (heightDifference + actionBarSize);
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = usableHeightSansKeyboard - actionBarSize;
            }
            mChildOfContent.requestLayout();
            // Updated only on change, so the layout pass that requestLayout causes finds equal
            // heights and stops.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The visible frame excludes window areas covered by the keyboard or system bars.
        return (r.bottom - r.top);
    }
}
