/*
 * Builds the settings screen from a preference XML and reacts to its entries. A language change
 * stores the new language, then flags SettingsActivity and recreates it; the flag survives that
 * recreation through onSaveInstanceState and onCreate. Link-style entries share one click listener
 * that opens pages, dialogs or mail and logs analytics events. Logout flushes the database, then
 * clears local user state and restarts at onboarding, or asks whether to log out anyway. Opening
 * the nested privacy screen makes its home button close it.
 */
package com.EvmeVan.ui.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.notifications.LtgLocalNotification;
import com.EvmeVan.ui.flatpages.AboutusActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.view.WebViewDialogFragment;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProgress;
import com.facebook.login.LoginManager;

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the flag saved in onSaveInstanceState, e.g. true after a language change
        // recreated the activity, so finish still reports it.
        if(savedInstanceState!=null){
            final SettingsActivity activity = (SettingsActivity)getActivity();
            activity.languageChanged=savedInstanceState.getBoolean(SettingsActivity.LANGUAGE_CHANGED);
        }

        addPreferencesFromResource(R.xml.settings);

        // Each key looked up below must exist in R.xml.settings; a missing key makes
        // findPreference return null and the listener call throws.
        findPreference("language").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                new AnalyticsEvent("Settings Menu").set("Button Type", "Language").send();

                // The new value must be a numeric string, as parseInt throws otherwise.
                UserInfo.getInstance().setLanguage(Integer.parseInt((String) newValue));
                // Posting defers the recreate until after this listener returns true, so the
                // preference framework can first accept and store the new value.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        SettingsActivity activity = (SettingsActivity)getActivity();
                        activity.languageChanged = true;
                        getActivity().recreate();
                    }
                });
                return true;
            }
        });

        findPreference("about").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("eula").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("privacy").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("support").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("logout").setOnPreferenceClickListener(onPreferenceClickListener);

        //let the home button close the nested privacy preference screen
        final PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("privacy_screen");
        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AnalyticsEvent("Settings Menu").set("Button Type", "Privacy").send();

                // Relies on the nested screen's dialog already being open when this listener runs,
                // as getDialog and its action bar are used without null checks.
                preferenceScreen.getDialog().getActionBar().setDisplayHomeAsUpEnabled(true);
                final Dialog dialog = preferenceScreen.getDialog();
                View homeBtn = dialog.findViewById(android.R.id.home);

                if (homeBtn != null) {
                    View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    };

                    //attach the listener to the clickable container around the home icon
                    ViewParent appIconParent = homeBtn.getParent();
                    // If the home view sits in a FrameLayout whose parent is a LinearLayout, the
                    // LinearLayout gets the listener, otherwise the FrameLayout does; if the home
                    // view's parent is not a FrameLayout, the home view itself gets it.
                    if (appIconParent instanceof FrameLayout ) {
                        ViewGroup potentialIconContainer = (ViewGroup) appIconParent.getParent();
                        if (potentialIconContainer instanceof LinearLayout) {
                            LinearLayout iconContainer = (LinearLayout)potentialIconContainer;
                            iconContainer.setOnClickListener(dismissDialogClickListener);
                        } else {
                            FrameLayout iconContainer = (FrameLayout)appIconParent;
                            iconContainer.setOnClickListener(dismissDialogClickListener);
                        }
                    } else {
                        homeBtn.setOnClickListener(dismissDialogClickListener);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Shared by the about, eula, privacy, support and logout entries, and dispatches on the
     * preference key.
     */
    Preference.OnPreferenceClickListener onPreferenceClickListener =
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Assumes the hosting activity is an LtgActivity, as SettingsActivity is; the
                    // support fragment manager is needed to show the web view dialogs.
                    FragmentManager fragmentManager = ((LtgActivity)getActivity()).getSupportFragmentManager();
                    switch (preference.getKey()) {
                        case "about":
                            startActivity(new Intent(getActivity(), AboutusActivity.class));
                            new AnalyticsEvent("Settings Menu").set("Button Type", "About Us").send();
                            break;
                        case "eula":
                            // Both documents are bundled HTML assets shown in a dialog tagged with
                            // the same name as the preference key.
                            WebViewDialogFragment.newInstance(getString(R.string.eula_title), "file:///android_asset/eula.htm").show(fragmentManager, "eula");
                            break;
                        case "privacy":
                            WebViewDialogFragment.newInstance(getString(R.string.privacy_title), "file:///android_asset/privacy.htm").show(fragmentManager, "privacy");
                            break;
                        case "support":
                            openMail();
                            new AnalyticsEvent("Settings Menu").set("Button Type", "Support").send();
                            break;
                        case "logout":
                            logout();
                            new AnalyticsEvent("Settings Menu").set("Button Type", "Log Out").send();
                            break;
                        case "sound":
                            new AnalyticsEvent("Settings Menu").set("Button Type", "Sound").send();
                            break;
                    }
                    // Returning false leaves the click unhandled, so the preference's default
                    // click behaviour still runs.
                    return false;
                }
            };

    /**
     * Sends a plain-text message addressed to support through a chooser, so the user picks the
     * mail app.
     */
    public void openMail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
	}

	private void logout() {
		// Indeterminate and not cancelable by the user, so each outcome below must dismiss it
		// explicitly.
		final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.logging_out), true);

        //clear all local user data and return to onboarding
        final Runnable afterSendToServer = new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // All of this cleanup runs while the activity is still attached, since getActivity
                // is also used for the file delete and for the intent below.
                LtgDatabase.getInstance().clearTables();
                User.singleton.clear();
                getActivity().deleteFile("fb_user_profile.jpg");
                LocalStorage.getInstance().clearUserData();
                LoginManager.getInstance().logOut();
                UserProgress.clear();
                AnalyticsEvent.clear();
                LtgLocalNotification.getInstance().cancelAll();
                LtgApp.getInstance().setLoadData(false);

                //start onboarding activity
                final Intent intent = new Intent(getActivity(), OnBoardingMainActivity.class);
                // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back from onboarding
                // cannot return to screens of the logged-out user.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                getActivity().finish();
            }
        };

		// The first runnable is the cleanup path; the second builds a prompt reporting that the
		// logout could not complete.
		LtgDatabase.getInstance().flush(
		    afterSendToServer,
            new Runnable() {
			    @Override
			    public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.logout_error_message);
                    builder.setTitle(getResources().getString(R.string.logout_message_title));
                    // Logging out anyway runs the same cleanup, which also dismisses the progress
                    // dialog.
                    builder.setPositiveButton(getResources().getString(R.string.logout_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            afterSendToServer.run();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel keeps the user logged in; the progress dialog must be
                            // dismissed here too or it stays on screen.
                            progressDialog.dismiss();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    // Touching outside or pressing Back cancels without a button press, so the
                    // progress dialog is dismissed here as well.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            progressDialog.dismiss();
                        }
                    });
                    dialog.show();
                }
		});
	}

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Saves the flag so the fragment recreated after a language change restores it in
        // onCreate.
        super.onSaveInstanceState(outState);
        final SettingsActivity activity = (SettingsActivity)getActivity();
        outState.putBoolean(SettingsActivity.LANGUAGE_CHANGED, activity.languageChanged);
    }
}
