/*
 * Launch screen that picks the next screen: the walkthrough, the loader or dashboard for a
 * logged-in onboarded user, or onboarding. The choice runs on a worker thread, and the switch is
 * posted to the main thread at least one second after the choice began.
 */
package com.EvmeVan.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.WalkthroughActivity;
import com.appsflyer.AppsFlyerLib;

import java.util.Calendar;

public class SplashScreenActivity extends LtgActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        new AnalyticsEvent("Loader").send();
    }

    @Override
    protected void onStart() {
        super.onStart();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new worker thread, keeping tracking and routing work off the main
                // thread.
                AppsFlyerLib.sendTracking(getApplicationContext());
                goToNextPage();
            }
        })).start();
    }

    private void goToNextPage() {
        long startCalendarTimeInMillis = Calendar.getInstance().getTimeInMillis();
        User user = User.singleton.get();
        final Intent intent = new Intent();
        // The walkthrough takes precedence over login state until walkthrough_flag is true.
        boolean showWalkThrough = !getLocalStorage().getBoolean("walkthrough_flag");

        if (showWalkThrough) {
            intent.setClass(this, WalkthroughActivity.class);
        } else if (user.is_done_onboarding.getValue() && getUserInfo().isUserLoggedIn()) {
            if (LtgDatabase.getInstance().checkIfNeedToUpdated()) {
                intent.setClass(this, LoaderActivity.class);
            }
            else {
                // Must precede onStart, which downloads only once this call has set the load flag.
                LtgApp.getInstance().initBeforeGoDashboard(true);
                LtgApp.getInstance().onStart();
                intent.setClass(this, DashboardActivity.class);
            }
        } else {
            intent.setClass(this, OnBoardingMainActivity.class);
        }

        // keep the splash screen visible for at least one second
        long endCalendarTimeInMillis = Calendar.getInstance().getTimeInMillis();
        long diff = endCalendarTimeInMillis - startCalendarTimeInMillis;
        // One second minus the time spent choosing: 300 ms of work gives 700 ms, while 1500 ms
        // gives -500, clamped to 0.
        int diffDelay = 1000 - (int) diff;
        if(diffDelay <= 0)
            diffDelay = 0;
        // Posted to the main looper because this method runs on the worker thread.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
            }
        }, diffDelay);
    }
}
