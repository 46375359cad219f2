/*
 * WebView subclass whose only addition is a public way to fire its scroll-change callback.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LtgWebView extends WebView {

    public LtgWebView(Context context) {
        super(context);
    }

    public LtgWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LtgWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Apply onScrollChanged on the WebView with its current scroll position
     */
    public void applyAfterMoveFix() {
        // Passing the current offset as both new and old position reports a scroll with no
        // movement.
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }
}
