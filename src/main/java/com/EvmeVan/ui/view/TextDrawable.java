package com.EvmeVan.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws one line of text, so a text can stand where an icon is expected (the
 * practice clock shows its overtime as a menu icon). Its size is the text's size, grown by the
 * margins; the text is drawn shifted by them.
 */
public class TextDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int marginX = 0;
    private int marginY = 0;

    public void setMargins(int x, int y) {
        marginX = x;
        marginY = y;
        invalidateSelf();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    public void setSize(int size) {
        paint.setTextSize(size);
        invalidateSelf();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The text's top sits marginY below the top of the bounds (ascent is negative).
        canvas.drawText(text, bounds.left + marginX, bounds.top + marginY - paint.ascent(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.max(0, (int) Math.ceil(paint.measureText(text)) + marginX);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.max(0, (int) Math.ceil(paint.descent() - paint.ascent()) + marginY);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
