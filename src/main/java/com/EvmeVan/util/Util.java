package com.EvmeVan.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Small static helpers of the newer screens (views, popups, billing). What LtgUtilities already
 * has is called there.
 */
public final class Util {

    private Util() {
    }

    /**
     * A colour resource as a colour, on every API level.
     */
    public static int getCompatColor(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The drawable, mutated so other users of the same resource keep their color, wrapped and
     * tinted with the color. Callers keep the returned drawable.
     */
    public static Drawable setTint(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /**
     * The constant of the enum with the given ordinal, as stored in an integer column. Null, or an
     * ordinal out of range, gives null.
     */
    public static <E extends Enum<E>> E getEnumValue(Class<E> type, Integer ordinal) {
        E[] values = type.getEnumConstants();
        if (ordinal == null || ordinal < 0 || ordinal >= values.length) {
            return null;
        }
        return values[ordinal];
    }
}
