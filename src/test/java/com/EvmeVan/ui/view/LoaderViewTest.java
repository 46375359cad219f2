/*
 * Drives a LoaderView on Robolectric's paused main looper and checks its animation by reading each
 * dot's background colour. dots() turns every child into 'o' when it shows its own colour (sky,
 * highlight2 and red, in child order), '.' when it shows that colour darkened by 0.6, or '?' for
 * anything else. after() moves the looper clock forward so that the posted frames run in order.
 */
package com.EvmeVan.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.util.LtgUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class LoaderViewTest extends LtgTestCase {

    private LoaderView loader;

    /** Each dot as 'o' when lit in its own colour, '.' when darkened. */
    private String dots() {
        int[] colors = {loader.getResources().getColor(R.color.sky),
                loader.getResources().getColor(R.color.highlight2), loader.getResources().getColor(R.color.red)};
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < loader.getChildCount(); i++) {
            // The cast assumes that every dot's background is a GradientDrawable; any other
            // drawable would throw ClassCastException here.
            int color = ((GradientDrawable) loader.getChildAt(i).getBackground()).getColor().getDefaultColor();
            // colors has three entries, so a loader with more than three children would throw
            // ArrayIndexOutOfBoundsException at the fourth.
            dots.append(color == colors[i] ? 'o' : color == LtgUtilities.darkenColor(colors[i], 0.6f) ? '.' : '?');
        }
        return dots.toString();
    }

    private static void after(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void lightsOneDotAtATimeAndStartsOverAfterAPause() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        loader = new LoaderView(activity);
        // what inflating it from a layout calls once its dots are in
        loader.onFinishInflate();

        assertEquals("o..", dots());
        after(150);
        assertEquals(".o.", dots());
        after(150);
        assertEquals("..o", dots());
        after(150);
        assertEquals("...", dots());
        // Each step takes 150 ms: at 0 ms the first dot is lit, at 150 the second, at 300 the
        // third and at 450 none. The extra 300 ms pause brings the sequence back to o.. at 750 ms.
        after(300);
        assertEquals("o..", dots());
    }
}
