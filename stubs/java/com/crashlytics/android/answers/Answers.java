/*
 * Stand-in for Crashlytics Answers (com.crashlytics.android.answers), an analytics service no
 * registry serves. Events go to logcat only.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logSignUp(SignUpEvent event) {
        Log.d("Answers", "sign up " + event.getMethod());
    }

    public void logLogin(LoginEvent event) {
        Log.d("Answers", "login " + event.getMethod());
    }
}
