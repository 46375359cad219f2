/*
 * Hosts SettingsFragment in an otherwise empty layout and, on finish, tells the caller through the
 * result intent whether the language was changed during the visit.
 */
package com.EvmeVan.ui.main;

import android.content.Intent;
import android.os.Bundle;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

public class SettingsActivity extends LtgActivity{
    public static final String LANGUAGE_CHANGED = "language";
    /**
     * Static so the fragment can set it; the fragment also saves and restores it across activity
     * recreation.
     */
    public static boolean languageChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_settings);
        setContentView(R.layout.empty_layout);
        getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra(LANGUAGE_CHANGED, languageChanged);
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
