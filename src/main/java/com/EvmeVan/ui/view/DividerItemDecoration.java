package com.EvmeVan.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a divider drawable between the rows of a vertical RecyclerView, and optionally above the
 * first row and below the last one. Each divider takes its own space, the drawable's intrinsic
 * height, so it never covers a row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final boolean showFirstDivider;
    private final boolean showLastDivider;

    /**
     * Uses the theme's android:listDivider drawable, between rows only.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        showFirstDivider = false;
        showLastDivider = false;
    }

    /**
     * Uses the given drawable, between rows only.
     */
    public DividerItemDecoration(Drawable divider) {
        this(divider, false, false);
    }

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        this.divider = divider;
        this.showFirstDivider = showFirstDivider;
        this.showLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (divider == null) {
            return;
        }

        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // Every row but the first carries the divider above it, so appending rows never changes
        // the space of the rows already laid out.
        if (position > 0 || showFirstDivider) {
            outRect.top = getDividerHeight();
        }
        if (showLastDivider && position == state.getItemCount() - 1) {
            outRect.bottom = getDividerHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = getDividerHeight();
        int itemCount = state.getItemCount();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int translationY = Math.round(child.getTranslationY());

            if (position > 0 || showFirstDivider) {
                int bottom = child.getTop() - params.topMargin + translationY;
                divider.setBounds(left, bottom - height, right, bottom);
                divider.draw(c);
            }
            if (showLastDivider && position == itemCount - 1) {
                int top = child.getBottom() + params.bottomMargin + translationY;
                divider.setBounds(left, top, right, top + height);
                divider.draw(c);
            }
        }
    }

    /**
     * The drawable's own height; drawables without one (such as a plain colour) get one pixel.
     */
    private int getDividerHeight() {
        return Math.max(divider.getIntrinsicHeight(), 1);
    }
}
