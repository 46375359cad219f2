package com.EvmeVan.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.ListViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging. A long press lifts the row under the
 * finger; while it is dragged, crossing a neighbouring row swaps the two through the
 * {@link SwapAdapter}. Only the first {@link SwapAdapter#getSwapElemeneCount()} rows can be lifted
 * or swapped with. The adapter hears {@link SwapAdapter#onDrag(int)} with the starting position
 * and {@link SwapAdapter#onDrop(int)} with the final one.
 */
public class DynamicListView extends ListView {

    /**
     * How far the list scrolls per frame while the dragged row is held past its top or bottom edge.
     */
    private static final int AUTO_SCROLL_STEP_DP = 6;

    private final int autoScrollStep;

    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private int lastY;
    private int dragStartY;

    /**
     * Position of the dragged row in the adapter, or INVALID_POSITION when nothing is dragged.
     */
    private int mobilePosition = INVALID_POSITION;
    private BitmapDrawable hoverCell;
    private final Rect hoverCellOriginalBounds = new Rect();
    private final Rect hoverCellCurrentBounds = new Rect();
    /**
     * True between a swap and the layout that shows it; the rows on screen are stale until then.
     */
    private boolean awaitingLayout;
    private boolean autoScrolling;

    private final OnItemLongClickListener startDragListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return startDrag(view, position);
        }
    };

    private final Runnable swapCheck = new Runnable() {
        @Override
        public void run() {
            if (isDragging()) {
                checkForSwap();
            }
        }
    };

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            int step = getAutoScrollDistance();
            if (!isDragging() || step == 0) {
                autoScrolling = false;
                return;
            }
            ListViewCompat.scrollListBy(DynamicListView.this, step);
            checkForSwap();
            postOnAnimation(this);
        }
    };

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        autoScrollStep = Math.max(1, Math.round(AUTO_SCROLL_STEP_DP * getResources().getDisplayMetrics().density));
        setOnItemLongClickListener(startDragListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                lastY = (int) ev.getY();
                break;

            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                lastY = (int) ev.getY(pointerIndex);
                if (isDragging()) {
                    moveHoverCell();
                    // The list itself must not scroll or fling while a row is being dragged.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                if (ev.getPointerId(ev.getActionIndex()) == activePointerId && isDragging()) {
                    endDrag();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging()) {
                    endDrag();
                }
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;

            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (awaitingLayout) {
            awaitingLayout = false;
            // A fast drag may already have passed the next row as well.
            post(swapCheck);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The dragged row is drawn as the hover cell instead, leaving a gap where it will land.
        if (isDragging() && getFirstVisiblePosition() + indexOfChild(child) == mobilePosition) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }

    private boolean isDragging() {
        return mobilePosition != INVALID_POSITION && hoverCell != null;
    }

    private SwapAdapter getSwapAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof SwapAdapter ? (SwapAdapter) adapter : null;
    }

    /**
     * Returns the row currently showing the given adapter position, or null when it is off screen.
     */
    private View getViewForPosition(int position) {
        int index = position - getFirstVisiblePosition();
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    private boolean startDrag(View view, int position) {
        SwapAdapter adapter = getSwapAdapter();
        if (adapter == null || view == null || position < 0 || position >= adapter.getSwapElemeneCount()
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }

        // The hover cell is a snapshot of the row, drawn where the row is and then moved with
        // the finger.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        hoverCell = new BitmapDrawable(getResources(), bitmap);
        hoverCellOriginalBounds.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        hoverCellCurrentBounds.set(hoverCellOriginalBounds);
        hoverCell.setBounds(hoverCellCurrentBounds);

        mobilePosition = position;
        dragStartY = lastY;
        awaitingLayout = false;

        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }

        adapter.onDrag(position);
        invalidate();
        return true;
    }

    private void moveHoverCell() {
        hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left,
                hoverCellOriginalBounds.top + lastY - dragStartY);
        hoverCell.setBounds(hoverCellCurrentBounds);
        invalidate();

        checkForSwap();

        if (!autoScrolling && getAutoScrollDistance() != 0) {
            autoScrolling = true;
            postOnAnimation(autoScroll);
        }
    }

    /**
     * Swaps the dragged row with its neighbour once the hover cell covers more than half of it.
     */
    private void checkForSwap() {
        SwapAdapter adapter = getSwapAdapter();
        if (adapter == null || awaitingLayout) {
            return;
        }

        int target = INVALID_POSITION;
        View below = mobilePosition + 1 < adapter.getSwapElemeneCount() ? getViewForPosition(mobilePosition + 1) : null;
        View above = mobilePosition > 0 ? getViewForPosition(mobilePosition - 1) : null;
        if (below != null && hoverCellCurrentBounds.bottom > below.getTop() + below.getHeight() / 2) {
            target = mobilePosition + 1;
        } else if (above != null && hoverCellCurrentBounds.top < above.getTop() + above.getHeight() / 2) {
            target = mobilePosition - 1;
        }
        if (target == INVALID_POSITION) {
            return;
        }

        adapter.swapElements(mobilePosition, target);
        mobilePosition = target;
        awaitingLayout = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * The distance to scroll per frame: negative while the hover cell sticks out above the list,
     * positive while it sticks out below, and 0 otherwise or when the list is already at that end.
     */
    private int getAutoScrollDistance() {
        if (!isDragging()) {
            return 0;
        }
        if (hoverCellCurrentBounds.top < 0 && ListViewCompat.canScrollList(this, -1)) {
            return -autoScrollStep;
        }
        if (hoverCellCurrentBounds.bottom > getHeight() && ListViewCompat.canScrollList(this, 1)) {
            return autoScrollStep;
        }
        return 0;
    }

    private void endDrag() {
        int position = mobilePosition;
        mobilePosition = INVALID_POSITION;
        hoverCell = null;
        awaitingLayout = false;
        autoScrolling = false;
        removeCallbacks(autoScroll);
        removeCallbacks(swapCheck);
        invalidate();

        SwapAdapter adapter = getSwapAdapter();
        if (adapter != null) {
            adapter.onDrop(position);
        }
    }
}
