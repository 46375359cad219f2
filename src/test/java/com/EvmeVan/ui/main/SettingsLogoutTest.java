/*
 * A logout is triggered the same way in both tests: the settings activity is built, its logout
 * preference's click listener is called directly, and then `assertLoggedOut` waits for the screen
 * to finish. It then checks that onboarding starts and that both the API key and the user's email
 * are gone. The second test leaves an unsent change and stops the server, so the flush fails and a
 * confirm dialog must be accepted before logout goes ahead.
 */
package com.EvmeVan.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Log out from the settings: local data flushed then cleared, back to the onboarding hub. */
public class SettingsLogoutTest extends LtgTestCase {

    private SettingsActivity clickLogOut() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling first lets the activity finish setting up before the listener runs.
        idle();
        Preference logout = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content))
                .findPreference("logout");
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        return activity;
    }

    private void assertLoggedOut(SettingsActivity activity) throws Exception {
        // Logout ends asynchronously after the flush, so the test polls for the activity to finish
        // before reading the intent it started.
        waitFor(() -> activity.isFinishing());
        Intent next = nextStartedActivity(activity);
        assertEquals(OnBoardingMainActivity.class.getName(), next.getComponent().getClassName());
        // After logout both the stored API key and the user's email must read null, so no account
        // data outlives the logout.
        assertNull(LocalStorage.getInstance().get(LocalStorage.USER_API_KEY));
        assertNull(User.singleton.get().email.getValue());
    }

    @Test
    public void logOut() throws Exception {
        loadContent();
        logIn("ann@example.com");
        assertLoggedOut(clickLogOut());
    }

    @Test
    public void logOutAnywayWithTheServerDown() throws Exception {
        loadContent();
        logIn("ann@example.com");
        // a change still to send, which the flush can't deliver with the server down
        User.singleton.get().first_name.set("Anna");
        User.singleton.save();
        server.stop();
        SettingsActivity activity = clickLogOut();
        // `ProgressDialog` is itself an `AlertDialog`, so the second check skips the progress
        // dialog and waits for the confirm dialog that follows the failed flush.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertLoggedOut(activity);
    }
}
