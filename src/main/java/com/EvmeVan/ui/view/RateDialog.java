/*
 * Shows a full-screen, undimmed rate-the-app prompt over a PointsActivity and checks whether the
 * user's rated flag changed while it was open. The flag is read from User.singleton when the
 * fragment is constructed and again on resume. If it went from unset or false to true, a
 * ThanksDialog appears; dismissing it refreshes the activity's points and shows a toast, and this
 * prompt closes. Submit starts the rating flow through UserInfo and makes the next resume skip the
 * check.
 */
package com.EvmeVan.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.user.UserInfo;

public class RateDialog extends DialogFragment {

    private boolean hasReturned;
    /**
     * Snapshot of the rated flag taken at construction, so User.singleton must hold a user before
     * newInstance is called; null counts as not rated.
     */
    private Boolean isAlreadyRated = User.singleton.get().is_rate_us.getValue();

    public static RateDialog newInstance() {
        return new RateDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_rate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both buttons share one listener, which tells them apart by view id.
        view.findViewById(R.id.x_close).setOnClickListener(onClickListener);
        view.findViewById(R.id.submit_button).setOnClickListener(onClickListener);

        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Toast.makeText(RateDialog.this.getActivity(), "has focus = " + hasFocus, Toast.LENGTH_SHORT).show();
            }
        });

        new AnalyticsEvent("Popup").set("Popup Type", "Rate Us").send();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.x_close) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
            if (v.getId() == R.id.submit_button) {
                // Makes the next onResume only clear this flag instead of comparing rated states;
                // the cast that follows requires the host to be a PointsActivity.
                hasReturned = true;
                ((PointsActivity)getActivity()).setChangePointsAutomatically(false);
                UserInfo.getInstance().rateTheApp(getActivity());
                new AnalyticsEvent("Rate").set("Source", "Popup").send();
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        // Clears the dim flag so the screen behind the translucent dialog is not darkened.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume right after submit only resets the flag; any other resume compares the snapshot
        // with the current rated flag.
        if (hasReturned) {
            hasReturned = false;
        } else {
            Boolean isNowRated = User.singleton.get().is_rate_us.getValue();
            // Example: snapshot null and current true shows the thanks dialog; snapshot true, or
            // current null or false, does nothing.
            if ((isAlreadyRated == null || !isAlreadyRated) && (isNowRated != null && isNowRated)) {
                // Held in a final local so the dismiss callback below can reach the activity.
                final PointsActivity activity = (PointsActivity) getActivity();
                ThanksDialog dialog = ThanksDialog.newInstance(getString(R.string.thank_you_rate));
                dialog.show(getFragmentManager(), "thanks");
                // The listener is attached after show, which is enough because ThanksDialog reads
                // it only when it is dismissed.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        activity.updateUserPoints(true);
                        Toast.makeText(activity,activity.getString(R.string.extra_points_for_rating), Toast.LENGTH_LONG).show();
                    }
                });
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        }
    }
}
