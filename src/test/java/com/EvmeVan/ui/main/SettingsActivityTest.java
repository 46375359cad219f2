/*
 * Robolectric test of the settings screen's links. `click` finds a preference by key in the
 * screen's `PreferenceFragment`, runs its click listener directly, then idles the main looper. The
 * test then checks that the about page, the support mail, and the EULA and privacy fragments each
 * open.
 */
package com.EvmeVan.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.ui.flatpages.AboutusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends LtgTestCase {

    private static void click(SettingsActivity activity, String key) {
        Preference preference = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content)).findPreference(key);
        // The listener is called directly rather than through a click on a view, so no list layout
        // is needed to reach the preference.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    @Test
    public void aboutLegalPagesAndSupportMail() throws Exception {
        logIn("ann@mail.example");
        loadContent();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(activity, "about");
        assertEquals(AboutusActivity.class.getName(), nextStartedActivity(activity).getComponent().getClassName());
        click(activity, "support");
        // The support mail comes wrapped in a chooser, so the send intent is read from the
        // chooser's `EXTRA_INTENT`.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(activity, "eula");
        // The EULA and privacy pages open as fragments on the same activity, found by their tags,
        // not as new activities.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("eula"));
        click(activity, "privacy");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("privacy"));

    }
}
