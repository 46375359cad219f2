package com.EvmeVan.ui.flashcard.swipecards.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * The web view on the back of a card. It scrolls its page as usual, but a tap on it is handed to
 * the nearest clickable parent (the card's flipper, which turns the card back), since the page
 * itself would otherwise take the tap.
 */
public class TouchWebView extends WebView {

    private final GestureDetector tapDetector;

    public TouchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                    if (((View) parent).isClickable()) {
                        return ((View) parent).performClick();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
