/*
 * Lets the user share the app and thanks them afterwards, with three flags carrying state across
 * the lifecycle. shareUs marks the click. On the next onPause after a click, the share is logged,
 * and a first share is recorded and marked for points. onResume then shows a thanks dialog whose
 * dismissal grants the points and a toast. Each step clears its flags, so the sequence runs once
 * per click.
 */
package com.EvmeVan.ui.flatpages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.ui.view.ThanksDialog;

public class ShareUsActivity extends PointsActivity {
    private boolean isUserShareTheApp = false;
    private boolean isFirstSharing = false;
    private boolean isShareButtonClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_us);
        setTitle(getResources().getString(R.string.share_btn));
    }

    public void shareUs(View view) {
        isShareButtonClicked = true;
        getUserInfo().shareTheApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isShareButtonClicked) {
            new AnalyticsEvent("Share")
                        .set("Source", "Hamburger Menu")
                        .send();
            isUserShareTheApp = true;
            // A null or false is_share flag means this is the first share.
            if (User.singleton.get().is_share.getValue() == null
                        || !User.singleton.get().is_share.getValue()) {
                // the user shares the app for the first time
                setChangePointsAutomatically(false);
                getUserInfo().userSharedTheApp();
                isFirstSharing = true;
            }
        }
        // Cleared on every pause, so a later pause without a click logs nothing.
        isShareButtonClicked = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isUserShareTheApp) {
            ThanksDialog dialog = ThanksDialog.newInstance(getString(R.string.thank_you_share));
            dialog.show(getFragmentManager(), "share");
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Points and the toast wait for the dialog to be dismissed and follow only a
                    // first share; the flag is then reset.
                    if (isFirstSharing) {
                        updateUserPoints(true);
                        Toast toast = Toast.makeText(ShareUsActivity.this, getString(R.string.extra_points_for_sharing), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    isFirstSharing = false;
                }
            });
        }
        // Reset on every resume, so the dialog appears only on the first resume after a share
        // click.
        isUserShareTheApp = false;
        isShareButtonClicked = false;
    }
}
