/*
 * Shows a non-cancelable, full-screen, transparent loading dialog with an optional title and an
 * optional top title. newInstance turns null texts into "" and stores them as arguments.
 * onCreateDialog reads them back, or reads the copies saved by onSaveInstanceState after the
 * fragment is recreated, and it runs before onViewCreated in the DialogFragment lifecycle, so the
 * fields are set when the view is filled in. onViewCreated shows only the non-empty texts and
 * records when the dialog became visible. dismiss(boolean, listener) then keeps the dialog up for
 * at least one second before it closes the dialog and notifies the listener.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.util.LtgUtilities;

public class LoaderDialog extends DialogFragment {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TOP_TITLE = "top_title";
    private String title;
    private String topTitle;
    private static final long ONE_SECOND = 1000;
    /**
     * Stays 0 until onViewCreated runs. A dismiss call before that gives a huge diff and closes
     * the dialog at once.
     */
    private long timeTheDialogShowed;

    public static LoaderDialog newInstance() {
        return newInstance("", "");
    }

    public static LoaderDialog newInstance(String title) {
        return newInstance(title, "");
    }

    /**
     * Nulls become "" because onViewCreated calls isEmpty on both texts without a null check.
     */
    public static LoaderDialog newInstance(String title, String topTitle) {
        if (title == null) {
            title = "";
        }
        if (topTitle == null) {
            topTitle = "";
        }

        LoaderDialog loaderDialog = new LoaderDialog();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TITLE, title);
        bundle.putString(EXTRA_TOP_TITLE, topTitle);
        loaderDialog.setArguments(bundle);
        return loaderDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_loader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty text leaves its view at whatever visibility the dialog_loader layout gives it.
        if (!title.isEmpty()) {
            view.findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.title)).setText(title);
        }
        if (!topTitle.isEmpty()) {
            view.findViewById(R.id.top_title).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.top_title)).setText(topTitle);
        }
        view.findViewById(R.id.get_results_dialog).setAlpha(0.80f);

        LtgUtilities.showView(view.findViewById(R.id.get_results_dialog));

        // This is the starting point that dismiss measures the one-second minimum from.
        timeTheDialogShowed = System.currentTimeMillis();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null savedInstanceState means first creation, so the texts come from the arguments set
        // in newInstance. Otherwise they come from the values written in onSaveInstanceState.
        if (savedInstanceState == null) {
            title = getArguments().getString(EXTRA_TITLE);
            topTitle = getArguments().getString(EXTRA_TOP_TITLE);
        } else {
            title = savedInstanceState.getString(EXTRA_TITLE);
            topTitle = savedInstanceState.getString(EXTRA_TOP_TITLE);
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        // Window features must be requested before the dialog's content is set, and DialogFragment
        // only sets that content later, so the request belongs here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * For example, a call 400 ms after the dialog was shown gives a diff of 400 and dismisses 600
     * ms later, while a call at 1500 ms dismisses at once. A diff of exactly 1000 takes the
     * delayed path with a zero delay. The listener may be null, and either path notifies it once,
     * after dismissing.
     */
    public void dismiss(final boolean allowingStateLoss, final LoaderDialogListener listener) {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - timeTheDialogShowed;

        if (diff > ONE_SECOND) {
            dismissInternally(allowingStateLoss);
            if(listener != null) {
                listener.onDismissed();
            }
        } else {
            // Keep the dialog visible for at least one second
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    dismissInternally(allowingStateLoss);
                    if(listener != null) {
                        listener.onDismissed();
                    }
                }
            };
            // A Handler built without a Looper binds to the calling thread's Looper, so this
            // method must be called on a thread that has one, normally the main thread.
            handler.sendEmptyMessageDelayed(0, ONE_SECOND - diff);
        }
    }

    /**
     * dismissAllowingStateLoss still works after the host's state has been saved, whereas plain
     * dismiss then fails with an IllegalStateException.
     */
    private void dismissInternally(boolean allowingStateLoss) {
        if (allowingStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These copies are what onCreateDialog restores when the fragment is recreated.
        outState.putString(EXTRA_TITLE, title);
        outState.putString(EXTRA_TOP_TITLE, topTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // DialogFragment applies its own cancelable flag to the dialog after onCreateDialog, and
        // the dialog is shown in onStart. Repeating the size and the non-cancelable setting here
        // keeps both in force.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getDialog().setCancelable(false);
        }
    }


    /**
     * onDismissed runs after the fragment has been asked to dismiss, whether that happened at once
     * or after the delay.
     */
    public interface LoaderDialogListener {
        void onDismissed();
    }

}
