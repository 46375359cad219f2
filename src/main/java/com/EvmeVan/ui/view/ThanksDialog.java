/*
 * Short thank-you popup that shows a formatted message and closes after 2200 ms or when its X
 * button is tapped. Each dismissal is reported to one optional listener. The text travels in the
 * fragment arguments and is kept in saved state across recreation.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.EvmeVan.R;

public class ThanksDialog extends DialogFragment {

    private static final String TEXT_ARGUMENT = "text";
    private String mText;
    private TextView mTextView;
    private TextView mXButton;

    /**
     * Bound to the looper of the thread that creates the fragment; runs the auto-dismiss.
     */
    private Handler handler = new Handler();
    private DialogInterface.OnDismissListener dismissListener;

    private Runnable DismissRunnable = new Runnable() {
        @Override
        public void run() {
            // The showing check makes the delayed run do nothing when the X button has already
            // closed the dialog.
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }
    };

    public static ThanksDialog newInstance(String actionText) {
        ThanksDialog dialog = new ThanksDialog();
        Bundle bundle = new Bundle();
        bundle.putString(TEXT_ARGUMENT, actionText);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_thanks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the saved state supplies the text; on first creation the arguments hold
        // it.
        if (savedInstanceState == null) {
            mText = getArguments().getString(TEXT_ARGUMENT);
        } else {
            mText = savedInstanceState.getString(TEXT_ARGUMENT);
        }
        mTextView = (TextView) view.findViewById(R.id.thanks_text);
        mXButton = (TextView) view.findViewById(R.id.x_close);

        // The text is inserted into the thank_you format string as its argument.
        mTextView.setText(getString(R.string.thank_you, mText));
        mXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialog() != null && getDialog().isShowing()) {
                    getDialog().dismiss();
                }
            }
        });
        // Posted each time the view is created, so a recreated dialog starts a new 2200 ms timer.
        handler.postDelayed(DismissRunnable, 2200);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TEXT_ARGUMENT, mText);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs after the fragment's own dismiss handling, whether the timer, the X
        // button or anything else closed the dialog.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener1) {
        // Only one listener is kept; a second call replaces the first.
        dismissListener = dismissListener1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Colour 0 is fully transparent, so only the inflated layout shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes the window to the fixed popup dimensions each time the dialog resumes.
        int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int height = getResources().getDimensionPixelSize(R.dimen.popup_height);
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(width, height);
        }
    }
}
