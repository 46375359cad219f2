/*
 * Builds an accordion list inside a scroll view, in which each item is a header view followed by a
 * body view in one vertical container. Bodies start hidden, and clicking a header expands its body
 * and collapses the one already open, or just collapses it if it was the open one, so at most one
 * body is open at a time. prevSelectedItemIndex records the open item, and isAnimated blocks
 * further clicks until moveItems reports that it is done. Each click runs the scroll adjustment,
 * the body animations and the header slides together, and the OnItemSelected listener is told when
 * each expand or collapse starts and ends.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class LtgList extends LtgScrollView {

    private LinearLayout container;
    /**
     * Set to true when a click is accepted and cleared in moveItems' end callback.
     */
    private boolean isAnimated = false;
    /**
     * Holds the index of the open item, or null when none is open. Comparing it with an int index
     * unboxes it, so each such comparison checks for null first.
     */
    private Integer prevSelectedItemIndex = null;
    /**
     * Parallel lists, in which header i pairs with body i. The container holds them in the order
     * header 0, body 0, header 1, and so on.
     */
    private ArrayList<View> itemHeaderList = new ArrayList<>();
    private ArrayList<View> itemBodyList = new ArrayList<>();
    /**
     * The default does nothing, so the listener can be called without null checks.
     * addOnItemSelectedListener replaces it rather than adding another, and it must not be given
     * null.
     */
    private OnItemSelected itemSelectedCallbacks = new OnItemSelected() {
        @Override
        public void startExpanded(int itemIndex) {
        }

        @Override
        public void startCollapse(int itemIndex) {
        }

        @Override
        public void endExpanded(int itemIndex) {
        }

        @Override
        public void endCollapse(int itemIndex) {
        }
    };

    public LtgList(Context context) {
        super(context);
        initView(context);
    }

    public LtgList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LtgList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Resets the list to empty with nothing open and clicks allowed again.
     */
    public void clear() {
        itemHeaderList.clear();
        itemBodyList.clear();
        container.removeAllViews();
        prevSelectedItemIndex = null;
        isAnimated = false;
    }

    /*
     * Add new item to the End Of The List
     * Hide the body
     * Do not call "GetHeight" when the view is not ready (It will result 0)
     * Always call "addOnClickListener()"
     */
    public void addItem(final View headerView, final View bodyView) {

        itemHeaderList.add(headerView);
        itemBodyList.add(bodyView);

        // A scale of 0 keeps the body from being seen during the one layout that gives it a real
        // height.
        bodyView.setScaleY(0f);

        container.addView(headerView);
        container.addView(bodyView);

        // Once the body has a nonzero height it turns GONE and the listener removes itself.
        // moveItems later reads getHeight() of GONE bodies and relies on the height from this
        // first layout. A body that lays out at height 0 keeps the listener and never turns GONE.
        ViewTreeObserver viewTreeObserver = bodyView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (bodyView.getHeight() != 0) {
                    bodyView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    bodyView.setVisibility(View.GONE);
                }
            }
        });

        addOnClickListener(headerView, bodyView);
    }

    public View getItemHeader(int i) {
        return itemHeaderList.get(i);
    }

    public View getItemBody(int i) {
        return itemBodyList.get(i);
    }

    public void addOnItemSelectedListener(OnItemSelected onItemSelectedListener) {
        this.itemSelectedCallbacks = onItemSelectedListener;
    }

    /**
     * Horizontal padding is always set back to 0, as in initView.
     */
    public void setPaddingBottom(int value) {
        int top = container.getPaddingTop();
        container.setPadding(0, top, 0, value);
    }

    public void setPaddingTop(int value) {
        int bottom = container.getPaddingBottom();
        container.setPadding(0, value, 0, bottom);
    }


    /*
     * The Section Click Callback
     */

    private void addOnClickListener(final View headerView, final View bodyView) {
        // The index is looked up again at click time with indexOf, which stays correct because
        // items are only appended or cleared.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnimated) {
                    isAnimated = true;

                    final int newSelectedIndex = itemHeaderList.indexOf(headerView);

                    // There are three cases. With nothing open, the list only expands; with
                    // another item open, it expands the new one and collapses the old; with the
                    // same item open, it only collapses.
                    if (prevSelectedItemIndex == null || prevSelectedItemIndex != newSelectedIndex) {
                        scrollWhenExpanded(newSelectedIndex);
                        itemSelectedCallbacks.startExpanded(newSelectedIndex);
                    }

                    if (prevSelectedItemIndex != null) {
                        if (prevSelectedItemIndex == newSelectedIndex) {
                            // The list only scrolls back when the click closes the open item
                            // without opening another.
                            scrollWhenCollapsed();
                        }
                        itemSelectedCallbacks.startCollapse(prevSelectedItemIndex);
                    }

                    moveItems(newSelectedIndex, new LtgUtilities.LtgCallback() {
                        @Override
                        public void done() {
                            // endCollapse receives the old index, so it must run before
                            // prevSelectedItemIndex is replaced below.
                            if (prevSelectedItemIndex != null) {
                                itemSelectedCallbacks.endCollapse(prevSelectedItemIndex);
                            }

                            if (prevSelectedItemIndex != null && prevSelectedItemIndex == newSelectedIndex) {
                                prevSelectedItemIndex = null;
                            } else {
                                prevSelectedItemIndex = newSelectedIndex;
                            }

                            // When nothing was open, moveItems calls this at once, so new clicks
                            // are accepted while the expand animation is still running. Otherwise
                            // it runs when the 300 ms collapse animation ends.
                            isAnimated = false;
                        }
                    });
                }
            }
        });
    }


    /*
     * Scrolling
     */

    private void scrollWhenExpanded(int sectionIndex) {
        // sectionTop is the header's offset from the visible top. If a body above it is open, that
        // body will collapse, so its height is taken off. maxTop is the furthest scroll possible
        // once the new body is open. For example, a 2000 px container, an 800 px view and a 300 px
        // new body give 1500, or 1300 if a 200 px body is also closing.
        int sectionTop = itemHeaderList.get(sectionIndex).getTop() - getScrollY();
        int maxTop = container.getHeight() - this.getHeight() + itemBodyList.get(sectionIndex).getHeight();

        if (prevSelectedItemIndex != null) {

            if (sectionIndex > prevSelectedItemIndex) {
                sectionTop -= itemBodyList.get(prevSelectedItemIndex).getHeight();
            }

            maxTop -= itemBodyList.get(prevSelectedItemIndex).getHeight();
        }

        // Clamps the target so the list cannot scroll past its end. For example, with scrollY
        // 1000, sectionTop 700 and maxTop 1500, sectionTop becomes 500 and scrollTo becomes 1500.
        if (this.getScrollY() + sectionTop > maxTop) {
            sectionTop = maxTop - this.getScrollY();
        }

        final int scrollTo = getScrollY() + sectionTop;

        setScrollingEnabled(false);

        // The container slides by translation while user scrolling is disabled. When the slide
        // ends, the translation is reset and the real scroll is applied in the same step, so the
        // content does not visibly jump.
        LtgUtilities.moveView(container, 0, 0, 0, -sectionTop, new LtgUtilities.LtgCallback() {
            @Override
            public void done() {
                container.setTranslationY(0);
                LtgList.this.scrollTo(0, scrollTo);
                LtgList.this.setScrollingEnabled(true);
            }
        });
    }

    /**
     * Must run while prevSelectedItemIndex is set. maxTop is the furthest scroll once the open
     * body is gone. For example, 2000 - 800 - 300 gives 900, and at scrollY 1100 the container
     * slides down 200 before scrolling to 900. Nothing happens when the scroll is already within
     * range.
     */
    private void scrollWhenCollapsed() {
        final int maxTop = container.getHeight() - this.getHeight() - itemBodyList.get(prevSelectedItemIndex).getHeight();

        if (this.getScrollY() > maxTop) {
            final int sectionMaxBottom = this.getScrollY() - maxTop;

            setScrollingEnabled(false);

            LtgUtilities.moveView(container, 0, 0, 0, sectionMaxBottom, new LtgUtilities.LtgCallback() {
                @Override
                public void done() {
                    container.setTranslationY(0);
                    LtgList.this.scrollTo(0, maxTop);
                    LtgList.this.setScrollingEnabled(true);
                }
            });
        }
    }


    /*
     * Animations
     */

    /*
     * Moving and animating the headers and bodies; endCallback runs once the move is done
     */
    private void moveItems(int currentSelectedItemIndex, final LtgUtilities.LtgCallback endCallback) {
        // Heights are read before any animation changes visibility.
        final int currentBodyHeight = itemBodyList.get(currentSelectedItemIndex).getHeight();

        if (prevSelectedItemIndex == null) {

            // Making the body VISIBLE grows the layout at once. Headers below start at
            // -currentBodyHeight, their old place, and slide to 0.
            expandItemBody(currentSelectedItemIndex, 0, 0);

            for (int i = currentSelectedItemIndex + 1; i < itemHeaderList.size(); i++) {
                LtgUtilities.moveView(itemHeaderList.get(i), 0, 0, -currentBodyHeight, 0);
            }

            // The callback runs right away here, not when the animation ends.
            endCallback.done();
        } else {

            int prevBodyHeight = itemBodyList.get(prevSelectedItemIndex).getHeight();

            // When the old body is below the new one, opening the new body pushes it down, so its
            // collapse starts at -currentBodyHeight, where it was on screen.
            if (prevSelectedItemIndex > currentSelectedItemIndex) { // Is prev below the current?
                collapseItemBody(prevSelectedItemIndex, -currentBodyHeight, 0, endCallback);
            } else {
                collapseItemBody(prevSelectedItemIndex, 0, 0, endCallback);
            }

            // The old body stays visible until its collapse ends, so a new body below it ends at
            // -prevBodyHeight, its final place. Equal indices expand nothing and only collapse.
            if (prevSelectedItemIndex < currentSelectedItemIndex) { // Is prev on top of the current?
                expandItemBody(currentSelectedItemIndex, 0, -prevBodyHeight);
            } else if (prevSelectedItemIndex > currentSelectedItemIndex) {
                expandItemBody(currentSelectedItemIndex, 0, 0);
            }

            // Example with the open item at 1, the new item at 3 and a 200 px old body: headers 2
            // and 3 slide up 200, and headers 4 and on go from -currentBodyHeight to -200.
            // Re-clicking the open item slides every header below it up by its height.
            for (int i = 0; i < itemHeaderList.size(); i++) {
                if (i > currentSelectedItemIndex && currentSelectedItemIndex < prevSelectedItemIndex && i <= prevSelectedItemIndex) {
                    LtgUtilities.moveView(itemHeaderList.get(i), 0, 0, -currentBodyHeight, 0);
                }

                if ((prevSelectedItemIndex == currentSelectedItemIndex && i > currentSelectedItemIndex)
                        || (currentSelectedItemIndex > prevSelectedItemIndex && i > prevSelectedItemIndex && i <= currentSelectedItemIndex)) {
                    LtgUtilities.moveView(itemHeaderList.get(i), 0, 0, 0, -prevBodyHeight);
                }

                if (i > prevSelectedItemIndex && i > currentSelectedItemIndex && (prevSelectedItemIndex != currentSelectedItemIndex)) {
                    LtgUtilities.moveView(itemHeaderList.get(i), 0, 0, -currentBodyHeight, -prevBodyHeight);
                }
            }
        }
    }

    /*
     * Fading in and scaling up the body
     */
    private void expandItemBody(final Integer index, int initialY, int translateY) {

        // The scale uses the default pivot at the top-left, so the body grows downward while it
        // fades in, and the set shares one 300 ms ease-in-out interpolator.
        AnimationSet animations = new AnimationSet(true);

        ScaleAnimation scale = new ScaleAnimation(1f, 1f, 0f, 1f);
        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);

        animations.addAnimation(scale);
        animations.addAnimation(alpha);

        if (initialY != translateY) {
            TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, initialY, Animation.ABSOLUTE, translateY);
            animations.addAnimation(translate);
        }

        animations.setDuration(300);
        // Fill-after holds the end frame until the listener clears the animation.
        animations.setFillAfter(true);
        animations.setInterpolator(new AccelerateDecelerateInterpolator());

        animations.setAnimationListener(new Animation.AnimationListener() {
            // Makes sure endExpanded is reported at most once for this animation.
            private boolean ended = false;

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!ended) {
                    itemBodyList.get(index).clearAnimation();
                    ended = true;
                    itemSelectedCallbacks.endExpanded(index);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        itemBodyList.get(index).startAnimation(animations);

        // The view's own scale and alpha, left at 0 by addItem or by an earlier collapse, are set
        // to 1 so the body stays shown once the animation is cleared.
        itemBodyList.get(index).setVisibility(View.VISIBLE);

        itemBodyList.get(index).setScaleY(1.0f);
        itemBodyList.get(index).setAlpha(1.0f);
    }

    /*
     * Fading out and scaling down the body, then hiding it
     */
    private void collapseItemBody(final int index, int initialY, int translateY, final LtgUtilities.LtgCallback endCallback) {

        // Mirrors expandItemBody in reverse. When it ends, the body's own scale and alpha go back
        // to 0 and it turns GONE, so the next expand starts from the same state as after addItem,
        // and endCallback then completes moveItems.
        AnimationSet animations = new AnimationSet(true);

        ScaleAnimation scale = new ScaleAnimation(1f, 1f, 1f, 0f);
        AlphaAnimation alpha = new AlphaAnimation(1f, 0f);

        animations.addAnimation(scale);
        animations.addAnimation(alpha);

        if (initialY != translateY) {
            TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, initialY, Animation.ABSOLUTE, translateY);
            animations.addAnimation(translate);
        }

        animations.setDuration(300);
        animations.setFillAfter(true);
        animations.setInterpolator(new AccelerateDecelerateInterpolator());

        animations.setAnimationListener(new Animation.AnimationListener() {
            private boolean ended = false;

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!ended) {
                    itemBodyList.get(index).clearAnimation();
                    itemBodyList.get(index).setScaleY(0f);
                    itemBodyList.get(index).setAlpha(0f);
                    itemBodyList.get(index).setVisibility(View.GONE);
                    ended = true;
                    endCallback.done();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        itemBodyList.get(index).startAnimation(animations);
    }


    /*
     * Init View
     */

    private void initView(Context context) {
        container = new LinearLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Sets the default top and bottom padding from 20 passed through convertToPixels.
        // setPaddingTop and setPaddingBottom can change it later.
        int padding = LtgUtilities.convertToPixels(20);
        container.setPadding(0, padding, 0, padding);
        container.setOrientation(LinearLayout.VERTICAL);
        // The container is the scroll view's only content, and items are added to it, never to the
        // scroll view itself.
        addView(container);
    }

    /**
     * The start methods are called on the header click. endExpanded is called when the expand
     * animation ends, and endCollapse when moveItems finishes after a collapse.
     */
    public interface OnItemSelected {
        void startExpanded(int itemIndex);

        void startCollapse(int itemIndex);

        void endExpanded(int itemIndex);

        void endCollapse(int itemIndex);
    }
}
