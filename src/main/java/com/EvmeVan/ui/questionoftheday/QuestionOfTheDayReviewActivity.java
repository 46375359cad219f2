/*
 * Shows the outcome of a question-of-the-day session using the parent review screen. The progress
 * strip, x-ray, swipe popup and submit and finish buttons are hidden, and the banner text depends
 * on whether the single attempt was correct. The notification flag passed by
 * QuestionOfTheDayActivity decides whether quitting opens the dashboard.
 */
package com.EvmeVan.ui.questionoftheday;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.practice.PracticeReviewActivity;

import java.util.ArrayList;

public class QuestionOfTheDayReviewActivity extends PracticeReviewActivity {

    private boolean arrivedFromNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrivedFromNotification = getIntent().getBooleanExtra(QuestionOfTheDayActivity.EXTRA_ARRIVED_FROM_NOTIFICATION, false);
    }

    @Override
    protected void showSwipePopup() {
        // do nothing
    }

    @Override
    protected void initQuestionIndicator() {
        super.initQuestionIndicator();
        findViewById(R.id.question_of_the_day_banner).setVisibility(View.VISIBLE);
        findViewById(R.id.questions_progress).setVisibility(View.GONE);
        // Only attempt 0 is checked because the session has one question. A null is_correct counts
        // as wrong and shows the "good try" text.
        if (this.attempts.get(0).is_correct.getValue() != null && this.attempts.get(0).is_correct.getValue()) {
            ((TextView)findViewById(R.id.question_of_the_day_banner_text)).setText(this.getString(R.string.you_are_awesome));
        } else {
            ((TextView)findViewById(R.id.question_of_the_day_banner_text)).setText(this.getString(R.string.good_try));
        }
    }

    @Override
    protected void initXrayFragment(ArrayList<Question> questions) {
        findViewById(R.id.xray_button).setVisibility(View.GONE);
    }

    @Override
    protected void updateXraySection() {
        //do nothing
    }

    @Override
    protected void showCurrentBigButton() {
        this.findViewById(R.id.submit_button).setVisibility(View.GONE);
        this.findViewById(R.id.finish_practice_button).setVisibility(View.GONE);
        // Only the question button stays variable here: it is visible exactly when the passage at
        // the current question index is open.
        if (this.isPassageOpen[this.questionIndex]) {
            this.findViewById(R.id.question_button).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.question_button).setVisibility(View.GONE);
        }
    }

    @Override
    protected void quitPractice(){
        // When launched from a notification, the dashboard is opened before finishing. From the
        // list screen, finishing alone returns to that list.
        if(this.arrivedFromNotification){
            Intent i = new Intent(this, DashboardActivity.class);
            this.startActivity(i);
        }
        this.finish();
    }

    @Override
    public void onBackPressed(){
        this.quitPractice();
    }
}
