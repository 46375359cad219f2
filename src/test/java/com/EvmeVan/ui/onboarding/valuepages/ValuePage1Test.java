/*
 * Robolectric test of the first value page's animation, run inside a plain activity. `after`
 * advances the main looper's clock so posted and delayed work, animations included, runs without
 * real waiting. The test checks that the bike rests over the first square after layout, that
 * playing brings every square to full alpha and the bike back to rest, and that clearing hides the
 * bike.
 */
package com.EvmeVan.ui.onboarding.valuepages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.EvmeVan.LtgTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class ValuePage1Test extends LtgTestCase {

    private static void after(int ms) {
        // Idling for a duration runs everything due within it on the main looper, so timed steps
        // are reached at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playingPopsEverySquareAndRidesTheBikeToTheFirstOneClearingHidesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ValuePage1 page = new ValuePage1(activity);
        activity.setContentView(page);
        after(50);
        View bike = page.getChildAt(0);
        // laid out, the bike rests on the path, centred over the first square
        float rest = bike.getTranslationX();
        // The bike's left edge is half its width left of the first square's centre; a one-pixel
        // tolerance absorbs rounding.
        assertEquals(page.getSquareDrawables()[0].getBounds().centerX() - bike.getMeasuredWidth() / 2f, rest, 1f);

        // a square's pop fades it from 155 to full alpha; start them from 0 to see each one pop
        for (Drawable square : page.getSquareDrawables()) {
            square.setAlpha(0);
        }
        page.startAnimation();
        // Three seconds of looper time is expected to cover the whole sequence of pops and the
        // bike's ride.
        after(3000);
        for (Drawable square : page.getSquareDrawables()) {
            assertEquals(255, square.getAlpha());
        }
        assertEquals(View.VISIBLE, bike.getVisibility());
        // After the ride the bike must end within half a pixel of the resting position recorded
        // before playing.
        assertEquals(rest, bike.getTranslationX(), 0.5f);

        page.clearAnimation();
        assertEquals(View.INVISIBLE, bike.getVisibility());
    }
}
