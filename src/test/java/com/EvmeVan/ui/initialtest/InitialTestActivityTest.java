/*
 * Robolectric tests that walk the initial-test flow screen by screen. Each step builds the next
 * activity from the intent the previous one started. The first test goes from the test welcome to
 * the recap. The second goes from a sign-up through the loader, the onboarding welcome, the test
 * and onboarding analytics, then back to the onboarding hub and on to the dashboard. After the
 * finish button, both tests check that the user is marked as having done the initial test.
 */
package com.EvmeVan.ui.initialtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.OnBoardingAnalyticsActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.OnBoardingWelcomeActivity;
import com.EvmeVan.ui.practice.PracticeTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InitialTestActivityTest extends PracticeTestCase {

    @Test
    public void theInitialTestFromTheWelcomeIsSavedMarkedDoneAndRecapped() throws Exception {
        InitialTestWelcomeActivity welcome = Robolectric.buildActivity(InitialTestWelcomeActivity.class).setup().get();
        // Called directly with a null argument instead of through a click, so the welcome's start
        // action runs without a view.
        welcome.startInitialTest(null);
        Intent testIntent = nextStartedActivity(welcome);
        assertEquals(InitialTestActivity.class.getName(), testIntent.getComponent().getClassName());

        InitialTestActivity test = Robolectric.buildActivity(InitialTestActivity.class, testIntent).setup().get();
        // The test clock moves 4000 ms before finish is pressed, so the delayed work of the test
        // screen has run by then.
        advance(4000);
        test.findViewById(R.id.finish_practice_button).performClick();
        // idle() drains the main looper after the click, and waitFor then blocks until the
        // activity has called finish, since saving and navigation may end later.
        idle();
        waitFor(test::isFinishing);

        assertTrue(User.singleton.get().is_done_initial_test.getValue());
        // The attempt stores its source as the enum's ordinal int, so the check compares the
        // ordinals.
        assertEquals(Attempt.AttemptSourceType.InitialTest.ordinal(), (int) Attempt.table.getAll().get(0).source_type.getValue());
        Intent recap = nextStartedActivity(test);
        assertEquals(InitialTestRecapActivity.class.getName(), recap.getComponent().getClassName());
        // The recap is started without points for this test.
        assertTrue(recap.getBooleanExtra("extra_no_points", false));
        Robolectric.buildActivity(InitialTestRecapActivity.class, recap).setup();
        advance(1000);
    }

    @Test
    public void aSignUpsFirstTestGoesFromTheWelcomeThroughOnboardingAnalyticsToTheDashboard() throws Exception {
        // A user who is already onboarded and has a creation date, saved before the hub and loader
        // are built, so the loader reads these values.
        User.singleton.get().is_done_onboarding.set(true);
        User.singleton.get().client_creation_date.set("2026-01-01T00:00:00.000Z");
        User.singleton.save(false);
        OnBoardingMainActivity hub = Robolectric.buildActivity(OnBoardingMainActivity.class).setup().get();
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class,
                new Intent(hub, LoaderActivity.class).putExtra("isUserSignUp", true)).setup().get();
        // The awaiting variant is used because the loader starts its next screen later than its
        // setup.
        Intent next = awaitNextStartedActivity(loader);
        assertEquals(OnBoardingWelcomeActivity.class.getName(), next.getComponent().getClassName());

        OnBoardingWelcomeActivity welcome = Robolectric.buildActivity(OnBoardingWelcomeActivity.class, next).setup().get();
        welcome.findViewById(R.id.start_test_title).performClick();
        InitialTestActivity test = Robolectric.buildActivity(InitialTestActivity.class, nextStartedActivity(welcome)).setup().get();
        advance(4000);
        test.findViewById(R.id.finish_practice_button).performClick();
        idle();
        waitFor(test::isFinishing);
        assertTrue(User.singleton.get().is_done_initial_test.getValue());

        // For a sign-up, the finished test leads to onboarding analytics instead of to the recap.
        Intent analyticsIntent = nextStartedActivity(test);
        assertEquals(OnBoardingAnalyticsActivity.class.getName(), analyticsIntent.getComponent().getClassName());
        OnBoardingAnalyticsActivity analytics = Robolectric.buildActivity(OnBoardingAnalyticsActivity.class, analyticsIntent).setup().get();
        advance(3000);
        // After 3000 ms the analytics screen shows its second text.
        assertEquals(analytics.getString(R.string.onboarding_analytics_text2),
                ((TextView) analytics.findViewById(R.id.onboarding_analytics_text)).getText().toString());
        analytics.goToNextStep(null);
        assertTrue(analytics.isFinishing());

        // The hub built at the start is still open, and its course button opens the dashboard.
        hub.findViewById(R.id.go_to_course).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStartedActivity(hub).getComponent().getClassName());
    }
}
