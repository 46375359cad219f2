package com.EvmeVan.ui.pageindicator;

import android.support.v4.view.ViewPager;

/**
 * Extending the page-change listener lets a ViewPager report page moves straight to the indicator
 * once it is bound.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Lets another listener also hear page changes.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Bind the indicator to a ViewPager.
     */
    public void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     */
    public void setViewPager(ViewPager view, int initialPosition);

    /**
     * Set the current page of both the ViewPager and indicator.
     */
    public void setCurrentItem(int item);

    /**
     * Notify the indicator that the fragment list has changed.
     */
    public void notifyDataSetChanged();
}
