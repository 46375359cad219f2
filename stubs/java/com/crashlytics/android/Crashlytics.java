/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no registry serves. Crash reports go
 * to logcat only.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static Crashlytics instance;

    public final Core core = new Core();

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        if (instance == null)
            instance = new Crashlytics();
        return instance;
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public static class Core {
        public void log(String message) {
            Log.d(TAG, message);
        }

        /**
         * The email is only logged here; the real CrashlyticsCore attaches it to later crash
         * reports.
         */
        public void setUserEmail(String email) {
            Log.d(TAG, "user " + email);
        }
    }
}
