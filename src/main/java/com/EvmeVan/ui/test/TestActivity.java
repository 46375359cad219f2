/*
 * Runs a timed test on top of the practice question screen. Questions come from the IDs in
 * EXTRA_QUESTION_IDS, each attempt is tagged as a standard test, and elimination, the x-ray panel
 * and progress points are turned off. The action bar shows an "n / total" counter and a countdown
 * that blinks near the end and switches to an alert icon at ten seconds. When the remaining time
 * reaches zero the test finishes at once; otherwise finishing may first ask for confirmation in a
 * dialog that pauses the test. After finishing, the recap screen opens for the session and this
 * screen closes.
 */
package com.EvmeVan.ui.test;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.practice.PracticeProgressBar;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.QuestionView;
import com.EvmeVan.ui.view.TestFinishDialog;

import java.util.ArrayList;

public class TestActivity extends PracticeQuestionsActivity
{
    public static final String EXTRA_QUESTION_IDS = "question_ids";

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.question_indicator).setVisible(true);
        // Starts the counter at the first question, with -1 passed as the previous index.
        updateQuestionIndicator(0, -1);

        return true;
    }

    @Override
    protected void sendStartEvents() {
        new AnalyticsEvent("Studying Parts")
                .set("Value", "Test Start", false)
                .increment("Start Test")
                .send();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.finish_practice_button)).setText(getResources().getString(R.string.finish_test));
    }

    @Override
    protected void sendEndSubmitEvent() {
        new AnalyticsEvent("Questions Buttons")
                .set("Button Type", "Submit Test")
                .send();
    }

    @Override
    protected void sendEndQuiteEvent() {
        new AnalyticsEvent("Questions Buttons")
                .set("Button Type", "Quit Test")
                .send();
    }

    @Override
    protected ArrayList<Question> loadQuestions() {
        // TestIntroActivity passes this as an array of question ID strings.
        String[] questionIds = getIntent().getStringArrayExtra(EXTRA_QUESTION_IDS);
        return Question.table.getByIds(questionIds);
    }

    @Override
    protected void createAttempts(ArrayList<Question> questions) {
        super.createAttempts(questions);

        for (Attempt attempt : attempts) {
            attempt.source_type.set(Attempt.AttemptSourceType.StandardTest.ordinal());
            // Derives source_uuid from the session uuid by removing hyphens and keeping the first
            // 30 characters, so a standard 36-character UUID becomes 32 hex digits cut to 30. A
            // value shorter than 30 characters after removal makes substring throw.
            attempt.source_uuid.set(attempt.source_session_uuid.getValue().replace("-", "").substring(0, 30));
        }
    }

    /**
     * Left empty so the elimination popup never appears in a test.
     */
    @Override
    protected void showEliminationPopup() {
    }

    @Override
    protected void initQuestionViews(ArrayList<Question> questions) {
        super.initQuestionViews(questions);

        for (QuestionView questionView : questionViews) {
            questionView.setEliminable(false);
        }
    }

    @Override
    protected void initXrayFragment(ArrayList<Question> questions) {
        // Replaces the x-ray setup by hiding its button; updateXraySection is emptied to match.
        findViewById(R.id.xray_button).setVisibility(View.GONE);
    }

    @Override
    protected void updateXraySection() {
    }

    @Override
    protected void initQuestionIndicator() {
        super.initQuestionIndicator();

        ((PracticeProgressBar) findViewById(R.id.questions_progress)).showPoints(false);
    }

    @Override
    protected void updateQuestionIndicator(int questionIndex, int prevQuestionIndex)
    {
        super.updateQuestionIndicator(questionIndex, prevQuestionIndex);

        if (actionBarMenu != null) {
            int questionIndexToShow = questionIndex + 1;
            // questionIndex is zero-based, so index 4 of 20 questions reads "5 / 20". Nothing is
            // set until the menu exists.
            actionBarMenu.findItem(R.id.question_indicator).setTitle(questionIndexToShow + " / " + questionViews.size());
        }
    }

    /**
     * Times are whole seconds shown as mm:ss, so 125 remaining shows "02:05". At exactly 10 the
     * text and clock are hidden and the orange-tinted alert animation starts; below 10 nothing
     * here changes.
     */
    @Override
    protected void showTotalDuration(final Menu menu) {
        boolean toBlink = false;

        if (totalDurationRemained == 10) {
            menu.findItem(R.id.practice_duration).setVisible(false);
            menu.findItem(R.id.practice_clock).setVisible(false);
            menu.findItem(R.id.practice_clock_alert).setVisible(true);
            AnimationDrawable animation = (AnimationDrawable) menu.findItem(R.id.practice_clock_alert).getIcon();
            animation.setColorFilter(Color.parseColor("#ff7f00"), PorterDuff.Mode.SRC_ATOP);
            animation.start();
        } else if (totalDurationRemained > 10) {
            String durationString = String.format("%02d", totalDurationRemained / 60) + ":" + String.format("%02d", totalDurationRemained % 60);
            menu.findItem(R.id.practice_duration).setTitle(durationString);

            // Tests of five minutes or less blink in their last 15 percent, using integer math, so
            // a 300-second test blinks from 45 seconds. Longer tests blink under two minutes.
            if (totalDuration <= 5 * 60) {
                if (totalDurationRemained <= totalDuration * 15 / 100) {
                    toBlink = true;
                }
            } else {
                if (totalDurationRemained < 2 * 60) {
                    toBlink = true;
                }
            }

            if (toBlink) {
                // Blinking clears the title half a second after it is written, leaving it blank
                // until the next call writes the time again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menu.findItem(R.id.practice_duration).setTitle("");
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void showCurrentBigButton() {
        super.showCurrentBigButton();

        if (isPracticeCanSwipe()) {
            // When swiping is allowed, the bottom bar is shown only on an answer-bank question,
            // while this question's passage is open, or on the last question.
            if (isAnswersBank(questionIndex) || isPassageOpen[questionIndex] || questionIndex == questionViews.size() - 1) {
                findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.bottom_bar).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void promoteAttemptDurationClock(Attempt attemptToPromote) {
        super.promoteAttemptDurationClock(attemptToPromote);

        // Checked after the base class advances the clock, so running out of time finishes the
        // test without any dialog.
        if (isTimeEnd()) {
            finishPractice(null);
        }
    }

    protected boolean isTimeEnd() {
        return totalDurationRemained <= 0;
    }

    @Override
    public void finishPractice(final View view) {
        // The dialog is skipped when it is not wanted or when time has run out, so expiry cannot
        // wait on a choice. While the dialog shows, isPaused is set; its dismiss listener clears
        // it.
        if (! toShowFinishTestDialog() || isTimeEnd()) {
            super.finishPractice(view);
        } else {
            isPaused = true;
            final TestFinishDialog finishDialog = new TestFinishDialog();
            finishDialog.show(getFragmentManager(), "finish test dialog");
            finishDialog.setOnChoiceListener(new TestFinishDialog.OnChoiceSelected() {
                @Override
                public void onFinishTest() {
                    finishDialog.dismiss();
                    // Calls the base implementation directly so the dialog branch here is not
                    // entered again.
                    TestActivity.super.finishPractice(view);
                }

                @Override
                public void onRevisitAll() {
                    finishDialog.dismiss();
                }
            });
            finishDialog.setOnDismissListener(new Runnable() {
                @Override
                public void run() {
                    isPaused = false;
                }
            });
        }
    }

    /**
     * Overridable hook; by default confirmation is asked only when questions can be swiped.
     */
    protected boolean toShowFinishTestDialog() {
        return isPracticeCanSwipe();
    }

    @Override
    protected void goToNextPage() {
        Intent intent = new Intent(this, TestRecapActivity.class);
        // The recap is keyed by the first attempt's session uuid, so attempts must not be empty.
        // Finishing removes the test from the back stack.
        intent.putExtra("extra_session_uuid", attempts.get(0).source_session_uuid.getValue());
        startActivity(intent);
        finish();
    }
}
