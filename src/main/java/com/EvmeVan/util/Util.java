package com.EvmeVan.util;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;

/**
 * Small static helpers.
 */
public class Util {

    /**
     * A colour resource as a colour, on every API level.
     */
    public static int getCompatColor(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
