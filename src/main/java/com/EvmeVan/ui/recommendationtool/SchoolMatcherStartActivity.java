/*
 * Entry screen for the school matcher. At creation it sets two flags from the user's stored
 * profile and saved progress, shows a welcome, continue or redo screen, and animates that screen's
 * views in after half a second. startSchoolMatcherQuestions reads the same flags to choose which
 * analytics event to send before it opens the questions activity. Every navigation handler
 * finishes this activity after starting the next one.
 */
package com.EvmeVan.ui.recommendationtool;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.user.User;
import com.EvmeVan.user.UserProfileProgress;

public class SchoolMatcherStartActivity extends LtgActivity{
    /**
     * Only the welcome screen sets this to false, so a first-time user cannot back out of that
     * screen; onBackPressed checks it.
     */
    boolean isBackButtonEnabled = true;
    boolean isFirstTime = false;
    boolean isContinue = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_matcher_start);

        // A user counts as first-time when gender or age is unset in the user singleton.
        isFirstTime = User.singleton.get().gender.getValue() == null || User.singleton.get().age.getValue() == null;
        // continue when the matcher was never completed or a redo is still in progress
        isContinue = !UserProfileProgress.getInstance().isCompletedSchoolMatcher() || getLocalStorage().getInteger("school_matcher_redone_questions_last_question", -1) > 0  || getLocalStorage().getInteger("school_matcher_redone_questions_last_stage", -1) > 0;

        // The branch order gives first-time priority, so a first-time user sees the welcome screen
        // even when isContinue is also true.
        if(isFirstTime)
            showWelcomeScreen();
        else if(isContinue)
            showContinueScreen();
        else
            showRedoneScreen();
    }

    protected void showWelcomeScreen() {
        isBackButtonEnabled = false;

        // The 500 ms delay lets layout run first, so getHeight and getWidth give measured sizes
        // instead of zero and the slide offsets have real distance.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View title = SchoolMatcherStartActivity.this.findViewById(R.id.title);
                // The title slides down from one height above, text1 comes in from the left, text2
                // from the right, and the start button rises from below.
                addAnimation(title, 0, 0,-(title.getHeight()), 0);

                title = SchoolMatcherStartActivity.this.findViewById(R.id.text1);
                addAnimation(title, -title.getWidth(), 0,0, 0);

                title =  SchoolMatcherStartActivity.this.findViewById(R.id.text2);
                addAnimation(title, title.getWidth(), 0,0, 0);

                title =  SchoolMatcherStartActivity.this.findViewById(R.id.start_button );
                addAnimation(title, 0, 0, title.getHeight(), 0);
            }
        }, 500);
    }

    /**
     * Deltas are pixel offsets from the view's laid-out position, and every caller ends at 0,0.
     * For example, a title 80 px tall moves from (0, -80) to (0, 0) while it fades from alpha 0 to
     * 1.
     */
    protected void addAnimation(final View v, final int xFromDelta, final int xToDelta, final int yFromDelta, final int yToDelta) {
        // Passing true makes both child animations use the set's interpolator.
        AnimationSet animation = new AnimationSet(true);
        animation.setDuration(1000);
        // With fillAfter, the view keeps full alpha and zero offset after the 1000 ms run ends.
        animation.setFillAfter(true);
        animation.setInterpolator (new AccelerateDecelerateInterpolator ());

        Animation fadeInAnimation=new AlphaAnimation(0,1);
        animation.addAnimation(fadeInAnimation);

        Animation translateAnimation = new TranslateAnimation(xFromDelta, xToDelta, yFromDelta, yToDelta);
        animation.addAnimation(translateAnimation);

        v.setVisibility(View.VISIBLE);
        v.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        if(isBackButtonEnabled)
            super.onBackPressed();
    }

    public void showContinueScreen() {
        // These views are final so the delayed Runnable can capture them.
        final TextView title = (TextView)findViewById(R.id.title);
        title.setText(getString(R.string.school_matcher_continue_title));

        final Button button = (Button)findViewById(R.id.start_button);
        button.setText(getString(R.string.continue_button));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addAnimation(title, 0, 0, -title.getHeight(), 0);
                addAnimation(button, 0, 0, button.getHeight(), 0);

                // The quit button drops in from above, the same way as the title.
                View v = SchoolMatcherStartActivity.this.findViewById(R.id.quit_button);
                addAnimation(v, 0, 0, -v.getHeight(), 0);
            }
        }, 500);
    }

    public void showRedoneScreen() {
        final TextView title = (TextView)findViewById(R.id.title);
        title.setText(getString(R.string.school_matcher_redone_title));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addAnimation(title, 0, 0, -title.getHeight(), 0);

                View v = SchoolMatcherStartActivity.this.findViewById(R.id.button_redone_questions);
                // The redo and view-previous-results buttons enter from opposite sides.
                addAnimation(v, -v.getWidth(), 0, 0, 0);

                v = SchoolMatcherStartActivity.this.findViewById(R.id.button_view_previous_results);
                addAnimation(v, v.getWidth(), 0, 0, 0);

                v = SchoolMatcherStartActivity.this.findViewById(R.id.quit_button);
                addAnimation(v, 0, 0, -v.getHeight(), 0);
            }
        }, 500);
    }

    /**
     * Logs a "View Results" event, opens the saved results and closes this screen.
     */
    public void showPreviousResults(View view){
        new AnalyticsEvent("School Matcher")
            .set("Second Timer", "View Results")
            .send();

        Intent intent = new Intent(this, SchoolMatcherResultActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * The event follows the same precedence as onCreate, so it matches the screen the user saw.
     */
    public void startSchoolMatcherQuestions(View view) {
        if(isFirstTime) {
            new AnalyticsEvent("School Matcher")
                .set("Start", "Clicks")
                .send();
        } else if (isContinue) {
            new AnalyticsEvent("School Matcher")
                .set("Continue", "Clicks")
                .send();
        } else {
            new AnalyticsEvent("School Matcher")
                .set("Second Timer", "Redo")
                .send();
        }

        Intent intent = new Intent(this, SchoolMatcherQuestionsActivity.class);
        startActivity(intent);
        finish();
    }

    public void quitScreen(View view) {
        finish();
    }
}
