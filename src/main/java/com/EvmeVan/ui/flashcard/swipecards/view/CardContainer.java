package com.EvmeVan.ui.flashcard.swipecards.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.EvmeVan.ui.flashcard.swipecards.model.CardModel;

import java.util.ArrayList;

/**
 * A stack of cards from a {@link CardStackAdapter}, the adapter's first card on top. The top card
 * follows a sideways drag; dragged far enough, or flung, it leaves the screen and the card's
 * listener hears onLike (to the right) or onDislike (to the left). Otherwise it springs back. A
 * tap is left to the card's own views.
 */
public class CardContainer extends AdapterView<ListAdapter> {

    /**
     * Cards kept as child views at a time: the top one and those right under it.
     */
    private static final int MAX_VISIBLE = 3;
    private static final int DISMISS_DURATION = 250;
    /**
     * Each card under the top one sits this much lower, so the stack shows.
     */
    private static final int STACK_OFFSET_DP = 6;

    private ListAdapter adapter;
    /**
     * Position in the adapter of the top card; the cards before it are gone.
     */
    private int topPosition = 0;
    /**
     * Cards on their way off the screen: still drawn, no longer in the stack.
     */
    private final ArrayList<View> leavingCards = new ArrayList<>();

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging = false;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillStack();
        }

        @Override
        public void onInvalidated() {
            topPosition = 0;
            fillStack();
        }
    };

    public CardContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Well past the least speed the system calls a fling, so a slow release springs back.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        topPosition = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        fillStack();
    }

    /**
     * The top card's view, or null when the deck is through.
     */
    @Override
    public View getSelectedView() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (!leavingCards.contains(getChildAt(i))) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("A card stack has no selection");
    }

    /**
     * Rebuilds the child views: the top card last, so it is drawn over the others.
     */
    private void fillStack() {
        removeAllViewsInLayout();
        leavingCards.clear();
        if (adapter != null) {
            int last = Math.min(adapter.getCount(), topPosition + MAX_VISIBLE) - 1;
            for (int position = last; position >= topPosition; position--) {
                addCard(position, -1);
            }
        }
        requestLayout();
        invalidate();
    }

    private void addCard(int position, int index) {
        View card = adapter.getView(position, null, this);
        ViewGroup.LayoutParams params = card.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        addViewInLayout(card, index, params, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, params.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, params.height));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getPaddingLeft() - getPaddingRight();
        int offset = Math.round(STACK_OFFSET_DP * getResources().getDisplayMetrics().density);
        // The top card (the last child in the stack) sits highest, each card under it lower.
        int depth = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            int childLeft = getPaddingLeft() + (width - child.getMeasuredWidth()) / 2;
            int childTop = getPaddingTop() + depth * offset;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            if (!leavingCards.contains(child)) {
                depth++;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getSelectedView() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(event);
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // A sideways move takes the gesture from the card's views; a vertical one is
                // left to them (the back of a card scrolls).
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View topCard = getSelectedView();
        if (topCard == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Nothing under the finger took the touch: the drag may start here.
            startDrag(event);
            return true;
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    topCard.setTranslationX(dx);
                    topCard.setRotation(dx / getWidth() * 15);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    endDrag(topCard, event.getX() - downX, velocityTracker.getXVelocity());
                }
                stopTracking();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag(topCard, 0, 0);
                }
                stopTracking();
                return true;
            default:
                return true;
        }
    }

    private void startDrag(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
        trackVelocity(event);
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void stopTracking() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * A drag past a third of the width, or a fling that way, dismisses the card.
     */
    private void endDrag(View topCard, float dx, float velocityX) {
        boolean farEnough = Math.abs(dx) > getWidth() / 3f;
        boolean flung = Math.abs(velocityX) > minFlingVelocity && Math.signum(velocityX) == Math.signum(dx);
        if (dx != 0 && (farEnough || flung)) {
            dismissTopCard(topCard, dx > 0);
        } else {
            topCard.animate().translationX(0).rotation(0).setDuration(DISMISS_DURATION).setListener(null);
        }
    }

    /**
     * The card leaves to its side, and its listener hears the swipe at once; the card under it is
     * the top one from then on, and the next card of the adapter joins the bottom of the stack.
     */
    private void dismissTopCard(final View topCard, boolean toRight) {
        CardModel card = (CardModel) adapter.getItem(topPosition);
        topPosition++;
        leavingCards.add(topCard);
        if (topPosition + MAX_VISIBLE - 1 < adapter.getCount()) {
            addCard(topPosition + MAX_VISIBLE - 1, 0);
            requestLayout();
        }
        float distance = (getWidth() + topCard.getWidth()) * (toRight ? 1 : -1);
        topCard.animate().translationX(distance).setDuration(DISMISS_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                leavingCards.remove(topCard);
                removeViewInLayout(topCard);
                requestLayout();
                invalidate();
            }
        });

        CardModel.OnCardDimissedListener listener = card.getOnCardDimissedListener();
        if (listener != null) {
            if (toRight) {
                listener.onLike();
            } else {
                listener.onDislike();
            }
        }
    }
}
