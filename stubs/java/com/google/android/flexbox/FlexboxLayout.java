package com.google.android.flexbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google's flexbox-layout 0.2.x FlexboxLayout (the served versions dropped its int
 * constants): a row layout whose children wrap onto new lines, with the free space of a line put
 * between its children (JUSTIFY_CONTENT_SPACE_BETWEEN) and each child stretched to its line's
 * height (ALIGN_ITEMS_STRETCH). Only what the app calls.
 */
public class FlexboxLayout extends ViewGroup {

    public static final int FLEX_WRAP_WRAP = 1;
    public static final int JUSTIFY_CONTENT_SPACE_BETWEEN = 3;
    public static final int ALIGN_ITEMS_STRETCH = 4;

    private int flexWrap;
    private int justifyContent;
    /**
     * This defaults to 0, which is not stretch, while the real FlexboxLayout stretches items by
     * default.
     */
    private int alignItems;

    public FlexboxLayout(Context context) {
        super(context);
    }

    /**
     * This stub reads no flexbox attributes from the AttributeSet, so wrap, justify and align set
     * in XML are ignored and only the setters change them.
     */
    public FlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexboxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFlexWrap(int flexWrap) {
        this.flexWrap = flexWrap;
        requestLayout();
    }

    public void setJustifyContent(int justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    public void setAlignItems(int alignItems) {
        this.alignItems = alignItems;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0, lineHeight = 0, widest = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            int w = childWidth(child), h = childHeight(child);
            if (flexWrap == FLEX_WRAP_WRAP && lineWidth > 0 && lineWidth + w > maxLineWidth) {
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
            widest = Math.max(widest, lineWidth);
        }
        height += lineHeight;
        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxLineWidth = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int start = 0;
        while (start < getChildCount()) {
            // one line: the children from start up to end (exclusive)
            int end = start, lineWidth = 0, lineHeight = 0, count = 0;
            for (; end < getChildCount(); end++) {
                View child = getChildAt(end);
                if (child.getVisibility() == GONE) continue;
                int w = childWidth(child);
                if (flexWrap == FLEX_WRAP_WRAP && count > 0 && lineWidth + w > maxLineWidth) break;
                lineWidth += w;
                lineHeight = Math.max(lineHeight, childHeight(child));
                count++;
            }
            // Any justifyContent other than space-between packs the line at the left, so the
            // library's center, flex-end and space-around are not honoured.
            int gap = justifyContent == JUSTIFY_CONTENT_SPACE_BETWEEN && count > 1
                    ? Math.max(0, maxLineWidth - lineWidth) / (count - 1) : 0;
            int left = getPaddingLeft();
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                // Any other alignItems leaves the child at its measured height at the line's top,
                // with no end, center or baseline placement as in the library.
                int height = alignItems == ALIGN_ITEMS_STRETCH
                        ? lineHeight - lp.topMargin - lp.bottomMargin : child.getMeasuredHeight();
                int childLeft = left + lp.leftMargin;
                child.layout(childLeft, top + lp.topMargin, childLeft + child.getMeasuredWidth(), top + lp.topMargin + height);
                left += childWidth(child) + gap;
            }
            top += lineHeight;
            start = end;
        }
    }

    private static int childWidth(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static int childHeight(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * These params hold margins only; the library's per-child order, flexGrow, flexShrink and
     * alignSelf are neither read nor honoured.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
