/*
 * Callbacks carrying a scroll view's new and previous vertical offsets.
 */
package com.EvmeVan.ui.view;

public interface ScrollViewListener {
    void onScrollChanged(LtgScrollView scrollView, int y, int oldY);

    void onUserScrollChanged(LtgScrollView scrollView, int y, int oldY);
}
