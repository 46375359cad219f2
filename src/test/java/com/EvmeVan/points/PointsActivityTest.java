/*
 * Robolectric tests of PointsActivity and the points popups. start() loads content, logs a new
 * user in, runs PointsSystem.update and waits until the server holds 50 points for the account,
 * then builds the activity. Every test begins there, so 50 is the base of each expected total.
 * Tests award points through the activity's PointsSystem or through the rate and share popups that
 * UserInfo schedules. They then check the local total, the action bar's text, the signed
 * PointsAudit rows and the server's total.
 */
package com.EvmeVan.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.StartedAppTestCase;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.view.RateDialog;
import com.EvmeVan.ui.view.ShareDialog;
import com.EvmeVan.ui.view.ThanksDialog;
import com.EvmeVan.ui.view.TopSchoolsDialog;
import com.EvmeVan.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.jsonwebtoken.Jwts;

public class PointsActivityTest extends StartedAppTestCase {

    private ActivityController<PointsActivity> controller;
    private PointsActivity activity;

    @Before
    public void playSounds() {
        // Robolectric's MediaPlayer knows no sound until told
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** A new user's points computed as before the dashboard, then a screen with the points view. */
    private void start() throws Exception {
        loadContent();
        logIn("ann@example.com");
        PointsSystem.getInstance().update();
        // Waiting here means the first award has reached the server before the screen is built.
        waitFor(() -> server.getPoints("ann@example.com") == 50);
        controller = Robolectric.buildActivity(PointsActivity.class, new Intent()).setup();
        activity = controller.get();
        shadowOf(activity).getOptionsMenu();
    }

    private String shownPoints() {
        // The total is shown in the user_points view of the action bar's custom view, not in the
        // activity's own content.
        return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.user_points)).getText().toString();
    }

    private static int pointsOf(PointsEvent.PointsEvents event) {
        // Finds the PointsEvent rows whose event column holds the enum's ordinal and returns the
        // first one's points, so expected totals follow the table's values. get(0) throws if no
        // row has that event.
        return PointsEvent.table.getBy(PointsEvent.table.getFields().event, event.ordinal()).get(0).points.getValue();
    }

    /** Shows the popup whose turn it is, as a screen of the app does. */
    private DialogFragment nextPopup() {
        UserInfo.getInstance().showPopup(activity.getFragmentManager());
        idle();
        // The popup is added under the tag popup, whichever dialog class it turns out to be.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("popup");
    }

    /** The thanks shows, closes by itself, and then the total shown grows to the new one. */
    private void assertThanks(String tag, int text, int toast, int total) {
        ThanksDialog thanks = (ThanksDialog) activity.getFragmentManager().findFragmentByTag(tag);
        assertEquals(activity.getString(R.string.thank_you, activity.getString(text)),
                ((TextView) thanks.getDialog().findViewById(R.id.thanks_text)).getText().toString());
        // Before the clock moves, the action bar still shows the old total of 50, so the new total
        // appears only after the delay.
        assertEquals("50", shownPoints());
        // Advancing the main looper ten seconds lets the thanks close itself, post its toast and
        // finish updating the shown total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(total), shownPoints());
    }

    @Test
    public void anAwardIsSignedStoredShownAndSentToTheServer() throws Exception {
        start();
        // the new user's award, signed with the app's key, for the user's uuid
        PointsAudit first = PointsAudit.table.getAll().get(0);
        // parseClaimsJws throws unless the token's signature verifies with the server's key, so
        // this checks both the signature and the transaction_uuid claim.
        assertTrue(Jwts.parser().setSigningKey(server.getPointsKey()).parseClaimsJws(first.token.getValue())
                .getBody().containsKey("transaction_uuid"));
        // The first award's event_uuid is the user's uuid.
        assertEquals(User.singleton.get().uuid.getValue(), first.event_uuid.getValue());
        assertEquals("50", shownPoints());

        // The sixth event constant, whatever its value. The expected total is read from its table
        // row, not hard-coded.
        PointsEvent.PointsEvents event = PointsEvent.PointsEvents.values()[5];
        activity.getPointsSystem().addPointsEvent(event, null);
        activity.updateUserPoints(true);
        // Five seconds of main-looper time lets the displayed total catch up after
        // updateUserPoints.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        int total = 50 + pointsOf(event);
        assertEquals(String.valueOf(total), shownPoints());
        // an award without an object gets a uuid of its own
        assertEquals(30, PointsAudit.table.getAll().get(1).event_uuid.getValue().length());
        int id = server.getUserId("ann@example.com");
        // Two pointsaudit rows are expected for the account: the new-user award and this one. The
        // server total must equal 50 plus this event's points.
        waitFor(() -> server.getPoints("ann@example.com") == total && server.getRows("pointsaudit", id).size() == 2);
    }

    @Test
    public void thePopupCycleOffersTopSchoolsRateAndShareEveryFifthTime() throws Exception {
        start();
        List<Boolean> turns = new ArrayList<>();
        // Each call advances the turn, so ten calls give true only on the fifth and the tenth.
        for (int i = 0; i < 10; i++) turns.add(UserInfo.getInstance().needToShowPopup());
        assertEquals(List.of(false, false, false, false, true, false, false, false, false, true), turns);

        List<Class<?>> shown = new ArrayList<>();
        // Six popups in a row. While all three are offered, the cycle is top schools, rate, share.
        // After a school is added at i == 3 only rate and share remain, and the turn goes on with
        // share, then rate.
        for (int i = 0; i < 6; i++) {
            DialogFragment popup = nextPopup();
            shown.add(popup.getClass());
            popup.dismiss();
            idle();
            // once a top school is chosen, its popup is no longer offered; the turn stays at the second
            if (i == 3) {
                UserSchool.table.add(new UserSchool(1, School.table.getById("/api/v1/school/1/")));
                // initPopups rebuilds the offered list, so the new UserSchool row takes effect.
                UserInfo.getInstance().initPopups();
            }
        }
        assertEquals(List.of(TopSchoolsDialog.class, RateDialog.class, ShareDialog.class, TopSchoolsDialog.class,
                ShareDialog.class, RateDialog.class), shown);
    }

    @Test
    public void ratingAwardsItsPointsAndThanksOnReturnFromTheStore() throws Exception {
        start();
        // With a school chosen, the top-schools popup drops out and the next one is the rate
        // dialog.
        UserSchool.table.add(new UserSchool(1, School.table.getById("/api/v1/school/1/")));
        UserInfo.getInstance().initPopups();

        nextPopup().getDialog().findViewById(R.id.submit_button).performClick();

        // Clicking submit opens the store page for this app's package.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(User.singleton.get().is_rate_us.getValue());
        int total = 50 + pointsOf(PointsEvent.PointsEvents.RATING_EVENT);
        // The flag and the points are set on the click itself, before the user comes back from the
        // store.
        assertEquals(total, PointsSystem.getInstance().getTotalPoints());
        // the store's immediate cancel result, then the return from the store
        controller.pause().resume();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("thanks"));
        controller.pause().stop().restart().start().resume();
        idle();
        assertThanks("thanks", R.string.thank_you_rate, R.string.extra_points_for_rating, total);
        waitFor(() -> server.getPoints("ann@example.com") == total);
    }

    @Test
    public void sharingAwardsItsPointsWhenTheScreenReturnsFromTheChooser() throws Exception {
        start();
        UserSchool.table.add(new UserSchool(1, School.table.getById("/api/v1/school/1/")));
        User user = User.singleton.get();
        // The user is marked as having rated and saved, which removes the rate popup; with a
        // school also chosen, the share dialog comes next.
        user.is_rate_us.set(true);
        User.singleton.save(false);
        UserInfo.getInstance().initPopups();

        nextPopup().getDialog().findViewById(R.id.submit_button).performClick();

        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // Stopping the screen, as leaving for the chooser does, makes the share award, so the flag
        // and total are set before the restart.
        controller.pause().stop();
        int total = 50 + pointsOf(PointsEvent.PointsEvents.SHARING_EVENT);
        assertTrue(User.singleton.get().is_share.getValue());
        assertEquals(total, PointsSystem.getInstance().getTotalPoints());
        controller.restart().start().resume();
        idle();
        // The share thanks uses the tag share, not thanks.
        assertThanks("share", R.string.thank_you_share, R.string.extra_points_for_sharing, total);
    }
}
