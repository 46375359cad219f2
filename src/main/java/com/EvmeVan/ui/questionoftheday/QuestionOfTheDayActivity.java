/*
 * Runs one question of the day as a restricted practice session built on the parent's practice
 * flow. loadQuestions takes the QuestionOfTheDay parcelable from the launching intent and fetches
 * its single question, and createAttempts tags every attempt with the question-of-the-day source
 * type and uuid. The hook overrides turn off swiping, answer elimination, x-ray and the progress
 * strip. Submitting sends analytics and, unless the screen came from a notification, schedules a
 * question-of-the-day local notification. goToNextPage then passes the session uuid and the
 * notification flag to QuestionOfTheDayReviewActivity and closes this screen.
 */
package com.EvmeVan.ui.questionoftheday;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.notifications.LtgLocalNotification;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.QuestionView;

import java.util.ArrayList;

public class QuestionOfTheDayActivity extends PracticeQuestionsActivity {

    private QuestionOfTheDay questionOfTheDay;
    public static final String EXTRA_QUESTION_OF_THE_DAY = "extra_question_of_the_day";
    public static final String EXTRA_ARRIVED_FROM_NOTIFICATION = "extra_arrived_from_notification";

    /**
     * Read once in onCreate from EXTRA_ARRIVED_FROM_NOTIFICATION. It decides whether submitting
     * schedules a notification and whether quitting opens the dashboard, and it is forwarded to
     * the review screen.
     */
    private boolean arrivedFromNotification = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemHandled = true;

        // The up arrow goes through quitPractice, so it sends the Quit event just as back does. A
        // tap on the clock item while totalDurationRemained is 0 is reported as handled but does
        // nothing; every other item falls through to the parent.
        if(item.getItemId() == android.R.id.home) {
            quitPractice();
        } else if (item.getItemId() != R.id.practice_clock || totalDurationRemained != 0) {
            isItemHandled = super.onOptionsItemSelected(item);
        }

        return isItemHandled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrivedFromNotification = getIntent().getBooleanExtra(EXTRA_ARRIVED_FROM_NOTIFICATION, false);
        // A null savedInstanceState means this is the first creation, so a recreated activity, for
        // example after rotation, does not count the notification click twice.
        if(savedInstanceState == null && arrivedFromNotification) {
            new AnalyticsEvent("QOD").set("Button Type", "Notification Clicks").send();
        }
        ((TextView)findViewById(R.id.finish_practice_button)).setText(this.getResources().getString(R.string.submit));
    }

    @Override
    protected void sendStartEvents() {
        new AnalyticsEvent("Studying Parts")
                .set("Value", "QOD Start",false)
                .increment("Start QOD")
                .send();
    }

    protected ArrayList<Question> loadQuestions(){
        // The intent must carry EXTRA_QUESTION_OF_THE_DAY. createAttempts reads the field stored
        // here, so it has to be set before attempts are created.
        this.questionOfTheDay = this.getIntent().getParcelableExtra(EXTRA_QUESTION_OF_THE_DAY);
        return Question.table.getByIds(new String[]{this.questionOfTheDay.question.getId().toString()});
    }

    protected boolean isPracticeCanSwipe() {
        return false;
    };

    protected void createAttempts(ArrayList<Question> questions) {
        // The parent builds the attempts first, and their source fields are then overwritten. The
        // list screen's isSolved check and its Attempt lookup by source_uuid find these attempts
        // through exactly these values.
        super.createAttempts(questions);
        for(Attempt attempt : this.attempts){
            attempt.source_type.set(Attempt.AttemptSourceType.QuestionOfTheDay.ordinal());
            attempt.source_uuid.set(questionOfTheDay.uuid.getValue());
        }
    }

    @Override
    protected void sendEndSubmitEvent() {
        new AnalyticsEvent("QOD")
                .set("Button Type", "Submit",false)
                .send();
    }

    protected void showEliminationPopup() {
        // do nothing
    }
    protected void showSwipePopup() {
        // do nothing
    }

    @Override
    protected void initXrayFragment(ArrayList<Question> questions) {
        findViewById(R.id.xray_button).setVisibility(View.GONE);
    }

    @Override
    protected void updateXraySection(){
        // do nothing
    }

    protected void initQuestionViews(ArrayList<Question> questions){
        super.initQuestionViews(questions);
        for(QuestionView qv : this.questionViews) {
            qv.setEliminable(false);
        }
    }

    @Override
    protected void initQuestionIndicator() {
        super.initQuestionIndicator();
        findViewById(R.id.question_of_the_day_banner).setVisibility(View.VISIBLE);
        findViewById(R.id.questions_progress).setVisibility(View.GONE);
    }

    @Override
    protected void promoteAttemptDurationClock(Attempt questionAttempt){
        // With no total duration left, the clock item is shown and the duration item hidden
        // instead of the parent's clock handling. This pairs with onOptionsItemSelected ignoring
        // clock taps in the same state.
        if (totalDurationRemained == 0) {
            this.actionBarMenu.findItem(R.id.practice_clock).setVisible(true);
            this.actionBarMenu.findItem(R.id.practice_duration).setVisible(false);
        } else {
            super.promoteAttemptDurationClock(questionAttempt);
        }
    }

    @Override
    protected void goToNextPage() {
        Intent intent = new Intent(this, QuestionOfTheDayReviewActivity.class);
        intent.putExtra(EXTRA_ARRIVED_FROM_NOTIFICATION, arrivedFromNotification);
        // Index 0 is used because loadQuestions yields one question. The review activity loads its
        // attempts by this session uuid.
        intent.putExtra("extra_session_uuid", this.attempts.get(0).source_session_uuid.getValue());
        this.startActivity(intent);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the answered question from the back stack, so back from the review
        // does not return to it.
        this.finish();
    }

    @Override
    public void finishPractice(View view) {
        // The guard keeps repeated finish calls from resending the Submit event or rescheduling
        // the notification. The parent's finishPractice still runs on every call.
        if(!this.isPracticeFinished) {
            new AnalyticsEvent("QOD")
                    .set("Button Type", "Submit")
                    .send();

            if(!arrivedFromNotification) {
                LtgLocalNotification.getInstance().schedule(UserNotification.NotificationType.QOD);
            }
        }
        super.finishPractice(view);
    }

    @Override
    protected void quitPractice(){
        new AnalyticsEvent("QOD")
                .set("Button Type", "Quit")
                .send();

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
