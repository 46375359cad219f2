package com.EvmeVan.ui.view;

/**
 * Receives scroll positions from an LtgScrollView through two separate callbacks.
 */
public interface ScrollViewListener {
    void onScrollChanged(LtgScrollView scrollView, int x, int y);

    void onUserScrollChanged(LtgScrollView scrollView, int x, int y);
}
