package com.EvmeVan.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.flatpages.AboutusActivity;
import com.EvmeVan.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsActivityTest extends LtgTestCase {

    private static void click(SettingsActivity activity, String key) {
        Preference preference = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content)).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    @Test
    public void aboutLegalPagesSupportMailAndALanguageChangeReportedToTheCaller() throws Exception {
        logIn("ann@mail.example");
        loadContent();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();

        click(activity, "about");
        assertEquals(AboutusActivity.class.getName(), nextStartedActivity(activity).getComponent().getClassName());
        click(activity, "support");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(activity, "eula");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("eula"));
        click(activity, "privacy");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("privacy"));

        Preference language = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content)).findPreference("language");
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "1");
        idle();
        assertEquals(User.Language.values()[1], UserInfo.getInstance().getLanguage());
        SettingsActivity recreated = controller.get();
        recreated.finish();
        assertTrue(shadowOf(recreated).getResultIntent().getBooleanExtra(SettingsActivity.LANGUAGE_CHANGED, false));
    }
}
