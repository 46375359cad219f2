/*
 * Stand-in for Crashlytics Answers' login event, which no registry serves.
 */
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent {
}
