/*
 * Shows the splash layout, then after a short delay forwards the launching intent, with all its
 * extras, to the screen it asks for and closes itself. On a cold start it waits 500 ms and runs
 * app initialisation before the dashboard; otherwise it forwards at once. If local data needs
 * updating, it sends the intent through the loader first.
 */
package com.EvmeVan.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.questionoftheday.QuestionOfTheDayActivity;
import com.EvmeVan.ui.schools.SchoolProfileActivity;

public class PreNotificationActivity extends LtgActivity {

    private boolean isAppStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so nothing the base class sets during creation can change
        // it.
        isAppStart = !LtgApp.getInstance().isActivityCreated();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final int delay;
        if (isAppStart) {
            // The pause applies only on a cold start; otherwise the intent is forwarded at once.
            delay = 500;
        } else {
            delay = 0;
        }

        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The incoming intent is reused, so the notification's extras reach the
                // destination screen unchanged.
                Intent intent = getIntent();

                // If the local data needs updating, go through the loader first
                if (LtgDatabase.getInstance().checkIfNeedToUpdated() && !intent.hasExtra("from_notification")) {
                    intent.setClass(PreNotificationActivity.this, LoaderActivity.class);
                    // Marks the intent, so a later pass with this same intent skips the update
                    // check and goes to a destination.
                    intent.putExtra("from_notification",true);
                } else {

                    if (intent.hasExtra("extra_question_of_the_day")) {
                        new AnalyticsEvent("Daily Notification")
                                .set("Action", "Clicks", false)
                                .send();
                        intent.setClass(PreNotificationActivity.this, QuestionOfTheDayActivity.class);
                    } else if (intent.hasExtra("school_argument")) {
                        intent.setClass(PreNotificationActivity.this, SchoolProfileActivity.class);
                    } else {
                        intent.setClass(PreNotificationActivity.this, DashboardActivity.class);
                    }

                    if (isAppStart) {
                        // Initialisation runs only when this activity is the first one created.
                        LtgApp.getInstance().initBeforeGoDashboard(true);
                    }
                }

                startActivity(intent);
                // Finishing removes this screen, so Back does not return to the splash.
                finish();
            }
        }, delay);

    }
}
