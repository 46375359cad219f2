package com.EvmeVan.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.EvmeVan.R;

/**
 * Asks before a test ends: finish it now, or go back and revisit all questions. The choice
 * listener is read when a button is clicked, so it may be set after show(). The dismiss runnable
 * runs on every dismissal.
 */
public class TestFinishDialog extends DialogFragment {

    public interface OnChoiceSelected {
        void onFinishTest();

        void onRevisitAll();
    }

    private OnChoiceSelected onChoiceListener;
    private Runnable onDismissListener;

    public void setOnChoiceListener(OnChoiceSelected listener) {
        onChoiceListener = listener;
    }

    public void setOnDismissListener(Runnable listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.finish_test_dialog_title)
                .setMessage(R.string.finish_test_dialog_text)
                .setNegativeButton(R.string.revisit_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onChoiceListener != null) {
                            onChoiceListener.onRevisitAll();
                        }
                    }
                })
                .setPositiveButton(R.string.finish_test, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onChoiceListener != null) {
                            onChoiceListener.onFinishTest();
                        }
                    }
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.run();
        }
    }
}
