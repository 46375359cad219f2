/*
 * Single-choice AlertDialog whose title, options, checked index and click listener come from the
 * constructor, with a message when setMessage was called. None of these are saved, so when the
 * framework recreates the fragment through the empty constructor, options is null and onCreate
 * dismisses it at once. Clicks go straight to the supplied listener with the tapped index, and
 * touching outside cancels.
 */
package com.EvmeVan.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class OptionsDialog extends DialogFragment {

    private String title;
    private String message;
    private String[] options;
    private DialogInterface.OnClickListener onClickListener;
    private int selectedValue;

    public OptionsDialog() {
    }

    public OptionsDialog(String title, String[] options, int selectedValue, DialogInterface.OnClickListener onClickListener) {
        this.title = title;
        this.options = options;
        this.onClickListener = onClickListener;
        this.selectedValue = selectedValue;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (options == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setSingleChoiceItems(options, selectedValue, onClickListener);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
