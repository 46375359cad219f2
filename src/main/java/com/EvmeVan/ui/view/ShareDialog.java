/*
 * Shows a full-screen, undimmed share-the-app prompt over a PointsActivity and rewards the share
 * once the user returns. Submit sets a flag and starts sharing through UserInfo. If the fragment
 * is then stopped, the share is recorded, automatic point changes are turned off and analytics are
 * sent. On the next resume a ThanksDialog appears; dismissing it refreshes points and shows a
 * toast, and this prompt closes.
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

public class ShareDialog extends DialogFragment {

    /**
     * Set in onStop after a share and read by the next onResume to start the thanks flow.
     */
    private boolean isUserShareTheApp = false;
    /**
     * Set by submit and consumed by onStop, so only a stop that follows a submit counts as a
     * share.
     */
    private boolean isShareButtonClicked = false;
    private Boolean isAlreadyShared = User.singleton.get().is_share.getValue();

    public static ShareDialog newInstance() {
        return new ShareDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_share, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.x_close).setOnClickListener(onClickListener);
        view.findViewById(R.id.submit_button).setOnClickListener(onClickListener);

        new AnalyticsEvent("Popup").set("Popup Type", "Share Us").send();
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
                isShareButtonClicked = true;
                UserInfo.getInstance().shareTheApp(getActivity());
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // A stop with no prior submit records nothing; the cast inside requires the host to be a
        // PointsActivity.
        if (isShareButtonClicked) {
            ((PointsActivity)getActivity()).setChangePointsAutomatically(false);
            new AnalyticsEvent("Share").set("Source", "Popup").send();
            isUserShareTheApp = true;
            UserInfo.getInstance().userSharedTheApp();
        }
        // Cleared on every stop, so one submit counts at most once.
        isShareButtonClicked = false;
    }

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
        // Example: the user taps submit, the share screen covers the app and onStop records the
        // share, then the user returns and onResume shows thanks. A plain resume with no share
        // skips this block.
        if (isUserShareTheApp) {
            final PointsActivity activity = (PointsActivity) getActivity();
            ThanksDialog dialog = ThanksDialog.newInstance(getString(R.string.thank_you_share));
            dialog.show(getFragmentManager(), "share");
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    activity.updateUserPoints(true);
                    Toast.makeText(activity,activity.getString(R.string.extra_points_for_sharing), Toast.LENGTH_LONG).show();
                }
            });
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        }
        // Both flags are reset on every resume so a later resume cannot repeat the reward.
        isShareButtonClicked = false;
        isUserShareTheApp = false;
    }
}
