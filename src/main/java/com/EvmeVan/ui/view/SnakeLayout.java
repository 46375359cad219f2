/*
 * Vertical layout that draws a snake-shaped line behind rows of items; the line is solid up to a
 * chosen item and dashed gray after it. Each direct child must be a LinearLayout holding two or
 * three items. Two-item rows are traced left to right and three-item rows right to left, joined by
 * rounded turns outside the rows. setCurrentChild picks the item, counted across all rows in
 * order, where changePath ends the solid line and switches the paint.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.util.LtgUtilities;

public class SnakeLayout extends LinearLayout{
    private  int acticeLineColor = Color.BLACK;
    private  int currentChildIndex = 0;
    /**
     * Corner radius of the turns and of the CornerPathEffect, in pixels from
     * LtgUtilities.convertToPixels.
     */
    private  float RADIUS = LtgUtilities.convertToPixels(20);
    /**
     * Horizontal distance the turns reach beyond the outermost item centers.
     */
    private  float  SPACE = LtgUtilities.convertToPixels(40);

    public SnakeLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // LinearLayout skips onDraw by default; this turns it on so the line is drawn.
        setWillNotDraw(false);
    }

    public SnakeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public SnakeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A fresh Paint each frame restores the solid colour, because changePath switches the
        // paint to dashed gray.
        Paint linePaint = new Paint();
        linePaint.setColor(acticeLineColor);
        linePaint.setStrokeWidth(LtgUtilities.convertToPixels(2));

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new CornerPathEffect(RADIUS));

        linePaint.setAntiAlias(true);
        Path path = new Path();

        float startTripletX = 0;
        float middleTripleX = 0;
        float stopTripletX = 0;
        float startTwiceX = 0;
        float stopTwiceX = 0;
        // Each row's line runs this far below the row's top, so items are expected to be centered
        // at that height.
        float halfLessonY = LtgUtilities.convertToPixels(45);

        // Only the first two rows are sampled for item center X values. At least two rows are
        // required, and every later row is assumed to line up with them.
        for (int i = 0; i < 2; i++) {
            LinearLayout currentLayout = (LinearLayout) getChildAt(i);
            if (currentLayout.getChildCount() == 3) {
                startTripletX = currentLayout.getChildAt(0).getX() + currentLayout.getChildAt(0).getWidth() / 2;
                middleTripleX = currentLayout.getChildAt(1).getX() + currentLayout.getChildAt(1).getWidth() / 2;
                stopTripletX = currentLayout.getChildAt(2).getX() + currentLayout.getChildAt(2).getWidth() / 2;
            }
            if (currentLayout.getChildCount() == 2) {
                startTwiceX = currentLayout.getChildAt(0).getX() + currentLayout.getChildAt(0).getWidth() / 2;
                stopTwiceX = currentLayout.getChildAt(1).getX() + currentLayout.getChildAt(1).getWidth() / 2;
            }
        }

        // Running count of items in earlier rows; adding the position within the row gives the
        // global index compared with currentChildIndex.
        int  numChildCount =0;
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout currentLayout = (LinearLayout) getChildAt(i);
            float currentY = currentLayout.getY() + halfLessonY;
            // A two-item row starts a fresh path, so it enters here only first or after a
            // three-item row has drawn and reset. It is not drawn until the next row finishes it.
            if ((currentLayout.getChildCount() == 2) && (path.isEmpty())) {
                path.moveTo(startTwiceX, currentY);

                if (currentChildIndex == numChildCount) {
                    // When the first item is current, offset zero breaks the line right at the
                    // start, so everything after it is dashed.
                    changePath(canvas, path, linePaint, startTwiceX, currentY,0);
                }

                if (i != getChildCount()-1) {
                    path.lineTo(stopTwiceX, currentY);
                    if (currentChildIndex == numChildCount + 1) {
                        // Overshoots right by half a radius so the solid part visibly passes the
                        // item.
                        changePath(canvas, path, linePaint, stopTwiceX, currentY, RADIUS / 2);
                    }
                    // Turns down the right side toward the next row, stopping a radius short of
                    // that row's line.
                    path.lineTo(stopTripletX + SPACE, currentY);
                    path.lineTo(stopTripletX + SPACE + RADIUS, currentY + RADIUS);
                    path.lineTo(stopTripletX + SPACE + RADIUS, currentY+currentLayout.getHeight() - RADIUS);
                } else {
                    path.lineTo(stopTwiceX + RADIUS, currentY);
                    canvas.drawPath(path, linePaint);
                }
                numChildCount+=2;
                continue;
            }

            // A three-item row opens a fresh path only when it is the first row; otherwise it
            // finishes the right-hand turn coming from the row above.
            if(path.isEmpty()){
                path.moveTo(stopTripletX, currentY);
            }else{
                path.lineTo(stopTripletX + SPACE, currentY);
                path.lineTo(stopTripletX, currentY);
            }
            if (currentChildIndex == numChildCount) {
                // The offset is negative because this row runs leftward. Example with rows of 2, 3
                // and 2 items and currentChildIndex 3: numChildCount is 2 here, so the break lands
                // half a radius past the middle item.
                changePath(canvas, path, linePaint, stopTripletX, currentY,-RADIUS/2);
            }

            path.lineTo(middleTripleX, currentY);
            if (currentChildIndex == numChildCount+1) {
                changePath(canvas, path, linePaint, middleTripleX, currentY,-RADIUS/2);
            }

            path.lineTo(startTripletX, currentY);
            if (currentChildIndex == numChildCount+2) {
                changePath(canvas, path, linePaint, startTripletX, currentY,-RADIUS/2);
                path.lineTo(startTripletX, currentY);
            }

            if (i != getChildCount()-1) {
                // Turns down the left side and back right along the next row's line, ending a
                // radius past that row's first item center, where the next row's moveTo begins.
                path.lineTo(startTripletX - SPACE, currentY);
                path.lineTo(startTripletX - SPACE - RADIUS, currentY + RADIUS);
                path.lineTo(startTripletX - SPACE - RADIUS, currentY + currentLayout.getHeight() - RADIUS);
                path.lineTo(startTripletX - SPACE, currentY + currentLayout.getHeight());
                path.lineTo(startTwiceX + RADIUS, currentY + currentLayout.getHeight());
            }
            canvas.drawPath(path, linePaint);

            // Reset so the next two-item row sees an empty path and starts its own.
            path.reset();
            numChildCount+=3;
        }
    }
    /**
     * Both setters only store the value, which shows on the next draw.
     */
    public void setActiceLineColor(int color){
        acticeLineColor = color;
    }

    public void setCurrentChild(int childIndex){
        currentChildIndex = childIndex;
    }

    /**
     * Draws the solid part so far, restarts the path at the item's center and switches the paint
     * to dashed light gray with rounded corners for the rest of the frame. A non-zero offset first
     * extends the solid line past the item in the row's direction.
     */
    private void changePath(Canvas canvas, Path path, Paint linePaint, float startX, float startY, float offsetX){
        if(offsetX!=0){
            path.lineTo(startX + offsetX, startY);
        }

        canvas.drawPath(path, linePaint);

        path.reset();
        path.moveTo(startX, startY);

        linePaint.setColor(getResources().getColor(R.color.light_gray));

        float length = LtgUtilities.convertToPixels(6);
        float space = LtgUtilities.convertToPixels(3);
        linePaint.setPathEffect(new ComposePathEffect(
                        new DashPathEffect(new float[]{length, space}, 0),
                        new CornerPathEffect(RADIUS)
                )
        );
    }
}
