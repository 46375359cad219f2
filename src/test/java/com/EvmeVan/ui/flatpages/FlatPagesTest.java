/*
 * Checks the about, rate-us and share-us screens and the points they award for rating or sharing.
 * Each test loads the content and logs in a user first, then builds a screen through its
 * controller. Returning from the store or the share chooser is imitated with a restart of that
 * controller, and the points toast may appear on the first return only. Points stay at one award
 * of 30 no matter how often the user rates or shares.
 */
package com.EvmeVan.ui.flatpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class FlatPagesTest extends LtgTestCase {
    private static final String STORE_PAGE = "market://details?id=com.EvmeVan.Prep4GRE";
    // RATING_EVENT and SHARING_EVENT in the bundled pointsevent content
    private static final int RATING_POINTS = 30;
    private static final int SHARING_POINTS = 30;

    @Before
    public void userWithContent() throws Exception {
        // the points animation plays R.raw.points
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The points values come from the loaded content, so it is loaded before any screen awards
        // points.
        loadContent();
        logIn("ann@example.com");
    }

    /** Back from the store (or the share chooser): the activity restarts. */
    private static void comeBack(ActivityController<?> controller) {
        // The controller goes through the same pause, stop, restart, start and resume steps as a
        // screen that is returned to.
        controller.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void aboutShowsTheVersionAndRatingOpensTheStoreAndAwardsThePointsOnce() throws Exception {
        ActivityController<AboutusActivity> controller = Robolectric.buildActivity(AboutusActivity.class).setup();
        AboutusActivity about = controller.get();
        assertEquals(about.getString(R.string.version) + " 7.50.159",
                ((TextView) about.findViewById(R.id.version)).getText().toString());

        about.findViewById(R.id.rate_us_button).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());
        // Tapping rate marks the user as having rated and awards the rating points at once, before
        // the user comes back from the store.
        assertTrue(User.singleton.get().is_rate_us.getValue());
        assertEquals(RATING_POINTS, PointsSystem.getInstance().getTotalPoints());
        // Once tapped, the rate button no longer takes clicks, so it can't award the points a
        // second time.
        assertFalse(about.findViewById(R.id.rate_us_button).isClickable());

        comeBack(controller);
        assertEquals(about.getString(R.string.extra_points_for_rating), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The toast shows on the first return only; a second return shows none.
        comeBack(controller);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateUsOpensTheStoreAwardsThePointsAndShowsTheSuccessPanel() throws Exception {
        ActivityController<RateUsActivity> controller = Robolectric.buildActivity(RateUsActivity.class).setup();
        RateUsActivity rateUs = controller.get();
        rateUs.findViewById(R.id.rate_button).performClick();
        assertEquals(STORE_PAGE, shadowOf(rateUs).getNextStartedActivity().getDataString());
        assertEquals(RATING_POINTS, PointsSystem.getInstance().getTotalPoints());
        assertFalse(rateUs.findViewById(R.id.rate_button).isEnabled());

        comeBack(controller);
        // On return the first panel is hidden and the success panel shows with the points toast.
        assertEquals(View.GONE, rateUs.findViewById(R.id.rate_us_initial).getVisibility());
        assertEquals(View.VISIBLE, rateUs.findViewById(R.id.rate_us_success).getVisibility());
        assertEquals(rateUs.getString(R.string.extra_points_for_rating), ShadowToast.getTextOfLatestToast());

        // opened again by a user who has rated: the button is off and the "already" panel shows
        RateUsActivity again = Robolectric.buildActivity(RateUsActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.rate_button).isEnabled());
        assertEquals(View.VISIBLE, again.findViewById(R.id.rate_us_already).getVisibility());
    }

    @Test
    public void shareUsOpensTheChooserAndOnlyTheFirstShareAwardsPoints() throws Exception {
        ActivityController<ShareUsActivity> controller = Robolectric.buildActivity(ShareUsActivity.class).setup();
        ShareUsActivity shareUs = controller.get();
        for (int share = 1; share <= 2; share++) {
            // shareUs is called with a null view, so it must not rely on its argument.
            shareUs.shareUs(null);
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(shareUs).getNextStartedActivity().getAction());
            comeBack(controller);
            // The thanks dialog, tagged "share", shows after each return and is dismissed so the
            // next round starts with no dialog showing.
            DialogFragment thanks = (DialogFragment) shareUs.getFragmentManager().findFragmentByTag("share");
            assertTrue(thanks.getDialog().isShowing());
            thanks.getDialog().dismiss();
            idle();
            assertTrue(User.singleton.get().is_share.getValue());
            // The total stays at 30 after the second share, so sharing awards its points once.
            assertEquals(SHARING_POINTS, PointsSystem.getInstance().getTotalPoints());
            // The points toast follows the first share only; after the second, no toast has been
            // shown.
            assertEquals(share == 1 ? shareUs.getString(R.string.extra_points_for_sharing) : null,
                    ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }
}
