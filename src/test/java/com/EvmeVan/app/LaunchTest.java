/*
 * These tests start the app from its launcher activity the way a device does, then follow the
 * screens it goes on to, for three cases: a first launch, a returning user who has finished
 * onboarding, and a user whose tables are all already synced. launch() builds the splash activity
 * and waits for its next screen. onboardedUser() stores the state that the last two tests expect
 * to turn the splash away from the walkthrough.
 */
package com.EvmeVan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.WalkthroughActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends LtgTestCase {

    /** Starts the launcher activity as the launcher does, and returns the screen it goes on to. */
    private Intent launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so whatever the splash does on resume has already
        // been queued before the wait begins.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        // The wait keeps running the main looper until some screen is started. It steps past any
        // purchase screen, so a premium check cannot stand in for the real next screen.
        return awaitNextStartedActivity(splash);
    }

    private void onboardedUser() throws Exception {
        logIn("ann@example.com");
        // The walkthrough flag is the same flag that the first test expects the walkthrough to set
        // once it has been passed.
        LocalStorage.getInstance().set(LocalStorage.WALK_THROUGH_FLAG, true);
        User user = User.singleton.get();
        user.is_done_onboarding.set(true);
        user.client_creation_date.set("2026-01-01T00:00:00.000Z");
        User.singleton.save(false);
    }

    @Test
    public void theFirstLaunchGoesThroughTheWalkthroughToTheOnboardingHub() throws Exception {
        Intent walkthrough = launch();
        assertEquals(WalkthroughActivity.class.getName(), walkthrough.getComponent().getClassName());

        // The walkthrough is built from the exact intent the splash started, so any extras that
        // intent carries reach the walkthrough as they would on a device.
        Intent hub = awaitNextStartedActivity(Robolectric.buildActivity(WalkthroughActivity.class, walkthrough).setup().get());

        assertEquals(OnBoardingMainActivity.class.getName(), hub.getComponent().getClassName());
        assertTrue(LocalStorage.getInstance().getBoolean(LocalStorage.WALK_THROUGH_FLAG));
        // The question table must hold as many rows as the server serves, which shows the content
        // was fully downloaded or seeded on the way to the hub.
        assertEquals(server.getRows("question").size(), (int) Question.table.noFilters().getSize());
        OnBoardingMainActivity onboarding = Robolectric.buildActivity(OnBoardingMainActivity.class, hub).setup().get();
        // step1_buttons must be visible once the hub is set up.
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.step1_buttons).getVisibility());
    }

    @Test
    public void aReturningUserIsSyncedByTheLoaderThenSeesTheDashboard() throws Exception {
        onboardedUser();

        // With the onboarding state already stored, the splash goes to the loader rather than to
        // the walkthrough.
        Intent loader = launch();
        assertEquals(LoaderActivity.class.getName(), loader.getComponent().getClassName());
        Intent dashboard = awaitNextStartedActivity(Robolectric.buildActivity(LoaderActivity.class, loader).setup().get());

        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(server.getRows("question").size(), (int) Question.table.noFilters().getSize());
        // setup() is run on the dashboard only to show that it opens without throwing.
        Robolectric.buildActivity(DashboardActivity.class, dashboard).setup();
    }

    @Test
    public void withNothingToUpdateTheLaunchGoesStraightToTheDashboard() throws Exception {
        onboardedUser();
        // The content is seeded locally first, so the row counts match without any download.
        loadContent();
        // Each table is given a last-sync stamp, keyed by its name, so that no table is left that
        // asks for an update.
        for (DbTable<?> table : LtgDatabase.tables)
            LocalStorage.getInstance().set(LocalStorage.LAST_SYNC_DATE + table.name, "2026-01-01T00:00:00.000Z");

        // Here the splash goes straight to the dashboard and starts no loader.
        Intent dashboard = launch();

        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
    }
}
