package com.EvmeVan.ui.recommendationtool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.EvmeVan.R;

/**
 * Asks whether to leave the school matcher. On yes it runs the quit callback and finishes the
 * hosting activity; answers already confirmed stay saved. A null title uses the default one.
 */
public class SchoolMatcherQuitDialog extends DialogFragment {

    private String title;
    private Runnable onQuit;

    public SchoolMatcherQuitDialog() {
    }

    public SchoolMatcherQuitDialog(String title, Runnable onQuit) {
        this.title = title;
        this.onQuit = onQuit;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title != null ? title : getString(R.string.school_matcher_quit))
                .setMessage(R.string.school_matcher_quit_text)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onQuit != null) {
                            onQuit.run();
                        }
                        getActivity().finish();
                    }
                }).create();
    }
}
