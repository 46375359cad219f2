/*
 * Stand-in for Crashlytics Answers events (com.crashlytics.android.answers), which no registry serves.
 */
package com.crashlytics.android.answers;

public abstract class AnswersEvent {
    private String method;

    public AnswersEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public String getMethod() {
        return method;
    }
}
