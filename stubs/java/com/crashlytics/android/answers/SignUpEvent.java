/*
 * Stand-in for Crashlytics Answers' sign-up event, which no registry serves.
 */
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent {
}
