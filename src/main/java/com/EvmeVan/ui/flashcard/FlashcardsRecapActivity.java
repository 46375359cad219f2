/*
 * Shows the end-of-session recap for a flashcard lesson by reusing the practice recap screen and
 * overriding its hooks. The studied and total card counts and the lesson id arrive as intent
 * extras. showPointsAnimations turns the counts into points events, plays one animation per award
 * two seconds apart, hands all events to PointsSystem and schedules the recap to stop after the
 * last one. initDetails and initButtons reshape the parent layout: they hide practice-only
 * sections and offer either the lesson's first question set or a plain exit.
 */
package com.EvmeVan.ui.flashcard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class FlashcardsRecapActivity extends PracticeRecapActivity {
    public static final String EXTRA_NUM_STUDIED_FLASHCARDS = "num_studied_flashcards";
    public static final String EXTRA_NUM_FLASHCARDS = "num_flashcards";
    public static final String EXTRA_LESSON_ID = "lesson_id";

    @Override
    protected void showPointsAnimations() {
        ArrayList<PointsEvent> events = new ArrayList<>();
        // Delays chain: the studied animation starts at 0 ms and, when shown, pushes the finished
        // animation to 2000 ms. The final stop therefore comes at 4000 ms with studied cards and
        // at 2000 ms without.
        int delay = showFlashcardsStudiedPointsAnimations(events, 0);
        delay = showFinishedFlashcardPointsAnimations(events, delay);
        PointsEvent[] eventsArray = new PointsEvent[events.size()];
        events.toArray(eventsArray);
        // Events from both steps are handed over together as one array.
        PointsSystem.getInstance().addPointsEvents(eventsArray, null);
        // finish the animations once all of them had time to play
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The animations may already have been ended, so end them only if they haven't.
                if (!pointsRecapAnimationsEnd)
                    stopPointsRecap(null);
            }
        }, delay);
    }

    /**
     * Adds one FLASHCARDS_STUDIED event per studied card and shows their summed points as a single
     * animation at the given delay. Returns the delay advanced by 2000 ms, or unchanged when no
     * card was studied. For example, 3 studied cards with a 5-point event add three events and
     * show 15 points.
     */
    protected int showFlashcardsStudiedPointsAnimations(ArrayList<PointsEvent> events, int delay) {
        int numStudiedFlashcards = getIntent().getIntExtra(EXTRA_NUM_STUDIED_FLASHCARDS, 0);
        if (numStudiedFlashcards > 0) {
            int numPoints = 0;
            for (int i = 0; i < numStudiedFlashcards; i++) {
                // Takes the first row matching the event type, so at least one such row must exist
                // or get(0) throws.
                PointsEvent pointsEvent = PointsEvent.table.getBy(
                        PointsEvent.table.getFields().event,
                        PointsEvent.PointsEvents.FLASHCARDS_STUDIED.ordinal()
                ).get(0);
                events.add(pointsEvent);
                numPoints += pointsEvent.points.getValue();
            }
            showCurrentPointsAnimation(getString(R.string.flashcards_studied), numPoints, delay);
            delay += 2000;
        }
        return delay;
    }

    /**
     * Always adds exactly one FINISHED_FLASHCARD event and one animation, whatever the studied
     * count, and advances the delay by 2000 ms.
     */
    protected int showFinishedFlashcardPointsAnimations(ArrayList<PointsEvent> events, int delay) {
        PointsEvent pointsEvent = PointsEvent.table.getBy(
                PointsEvent.table.getFields().event,
                PointsEvent.PointsEvents.FINISHED_FLASHCARD.ordinal()
        ).get(0);
        showCurrentPointsAnimation(getString(R.string.finished_flashcard), pointsEvent.points.getValue(), delay);
        events.add(pointsEvent);
        delay += 2000;
        return delay;
    }

    @Override
    protected void initButtons() {
        findViewById(R.id.debrief).setVisibility(View.GONE);
        String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
        Lesson lesson = Lesson.table.getById(lessonId);
        ArrayList<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);
        // With at least one question set, the first is offered as practice and this recap closes
        // when practice starts. Otherwise only the next-lesson button is shown, and it just closes
        // the recap.
        if (questionSets.size() > 0) {
            final QuestionSet questionSet = questionSets.get(0);
            findViewById(R.id.start_practice).setVisibility(View.VISIBLE);
            findViewById(R.id.start_practice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FlashcardsRecapActivity.this, PracticeQuestionsActivity.class);
                    intent.putExtra("question_set", questionSet);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            findViewById(R.id.next_lesson).setVisibility(View.VISIBLE);
            findViewById(R.id.next_lesson).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Left empty, so no attempts are loaded for this recap.
     */
    @Override
    protected void loadAttempts(Bundle savedInstanceState) {
    }

    @Override
    protected boolean toShowStrengthBar() {
        return false;
    }

    @Override
    public void redoSession(View view) {
        Intent intent = new Intent(this, FlashcardsActivity.class);
        // The lesson id is forwarded under the literal key "extra_lesson_id", not under
        // EXTRA_LESSON_ID.
        intent.putExtra("extra_lesson_id", getIntent().getStringExtra(EXTRA_LESSON_ID));
        startActivity(intent);
        finish();
    }

    @Override
    protected void initDetails() {
        initStub();
        int numStudiedFlashcards = getIntent().getIntExtra(EXTRA_NUM_STUDIED_FLASHCARDS, 0);
        int numFlashcards = getIntent().getIntExtra(EXTRA_NUM_FLASHCARDS, 0);
        TextView niceProgressText = (TextView) findViewById(R.id.points_num_correct);
        // Studying at least 80% counts as nice progress: 8 of 10 gives 0.8 and shows the large
        // text with a bottom margin, while 7 of 10 only shrinks the text. With zero total cards,
        // zero studied gives NaN and takes the else branch; any studied count gives infinity and
        // passes.
        if (((double) numStudiedFlashcards / (double) numFlashcards) >= 0.8) {
            niceProgressText.setText(getString(R.string.nice_progress));
            niceProgressText.setVisibility(View.VISIBLE);
            niceProgressText.setTextSize(32);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) niceProgressText.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, LtgUtilities.convertToPixels(20));
            niceProgressText.setLayoutParams(layoutParams);
        } else
            niceProgressText.setTextSize(10);
        ((TextView) findViewById(R.id.special_title)).setTextSize(1);
        TextView subTitle = (TextView) findViewById(R.id.correct_title);
        String lessonId = getIntent().getStringExtra(EXTRA_LESSON_ID);
        Lesson lesson = Lesson.table.getById(lessonId);
        if (lesson != null)
            subTitle.setText(getString(R.string.flashcards_recap_header, lesson.title.translate()));
        // Hides the parent's practice-result sections and shows the count line instead. For
        // example, 7 studied of 10 shows the studied label followed by " 7/10".
        findViewById(R.id.nice_job).setVisibility(View.GONE);
        findViewById(R.id.you_got_text).setVisibility(View.GONE);
        findViewById(R.id.mean_time_section).setVisibility(View.GONE);
        findViewById(R.id.recap_statistics_header).setVisibility(View.GONE);
        findViewById(R.id.num_studied_flashcards_section).setVisibility(View.VISIBLE);
        String numStudiedFlashcardsText = getString(R.string.studied) + " " + numStudiedFlashcards + "/" + numFlashcards;
        ((TextView) findViewById(R.id.num_studied_flashcards)).setText(numStudiedFlashcardsText);
    }
}
