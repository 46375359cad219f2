/*
 * Tests of the recap screen, fed with sessions that finishedPractice saves as the practice screen
 * would. One test reads the shown statistics and follows the debrief, next-set and redo buttons,
 * checking the intents each one starts; with EXTRA_NO_POINTS no points are awarded. The other
 * recaps a redone set and reads the awarded points as PointsEvent values through awardedEvents,
 * then feeds review results back through onActivityResult.
 */
package com.EvmeVan.ui.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.points.PointsSystem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

public class PracticeRecapActivityTest extends PracticeTestCase {

    /**
     * Builds the intent the recap is started with, carrying only the session uuid; a test adds
     * further extras to it.
     */
    private static Intent recapIntent(String sessionUuid) {
        return new Intent(RuntimeEnvironment.getApplication(), PracticeRecapActivity.class)
                .putExtra(PracticeRecapActivity.EXTRA_SESSION_UUID, sessionUuid);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each audit row is turned into its PointsEvent's event value, in the table's order, so a test
     * can count events by kind or check the one at a position.
     */
    private static ArrayList<Integer> awardedEvents() {
        ArrayList<Integer> events = new ArrayList<>();
        for (PointsAudit audit : PointsAudit.table.getAll())
            events.add(PointsEvent.table.getById(audit.event.getId()).event.getValue());
        return events;
    }

    @Test
    public void theRecapOfASolvedSetShowsItsResultsAndLeadsOn() throws Exception {
        // Reading the Clues, the first of the lesson's two sets: two right, one wrong, one skipped
        String session = finishedPractice("/api/v1/questionset/1/", new int[]{100, 120, 80, 0},
                new Boolean[]{true, false, true, null});
        // as the practice selector opens a solved set's recap
        PracticeRecapActivity recap = Robolectric.buildActivity(PracticeRecapActivity.class,
                recapIntent(session).putExtra(PracticeRecapActivity.EXTRA_NO_POINTS, true)).setup().get();
        ShadowActivity shadow = shadowOf(recap);

        assertTrue(isShown(recap, R.id.buttons_section));
        assertEquals("2/4", text(recap, R.id.points_num_correct));
        assertEquals("1:40 min", text(recap, R.id.mean_time));
        // 300 s against 4 x 60 s
        assertEquals("1:00 min", text(recap, R.id.exception_time));
        assertEquals("1", text(recap, R.id.skipped_questions));
        assertTrue(isShown(recap, R.id.next_set));

        recap.findViewById(R.id.debrief).performClick();
        ShadowActivity.IntentForResult review = shadow.getNextStartedActivityForResult();
        assertEquals(PracticeReviewActivity.class.getName(), review.intent.getComponent().getClassName());
        assertEquals(session, review.intent.getStringExtra(PracticeRecapActivity.EXTRA_SESSION_UUID));
        // The review is started for a result under DEBRIEF_CODE, so the recap can hear back how
        // many questions were reviewed.
        assertEquals(PracticeRecapActivity.DEBRIEF_CODE, review.requestCode);

        recap.findViewById(R.id.next_set).performClick();
        Intent next = shadow.getNextStartedActivity();
        assertEquals(PracticeQuestionsActivity.class.getName(), next.getComponent().getClassName());
        // Next set leads to set 5, the other set of the same lesson, and finishes the recap.
        assertEquals("/api/v1/questionset/5/", ((QuestionSet) next.getParcelableExtra(PracticeQuestionsActivity.EXTRA_QUESTION_SET)).getId().getValue());
        assertTrue(recap.isFinishing());

        recap.findViewById(R.id.redo_session).performClick();
        Intent redo = shadow.getNextStartedActivity();
        // Redo starts the same set again, by its id.
        assertEquals("/api/v1/questionset/1/", ((QuestionSet) redo.getParcelableExtra(PracticeQuestionsActivity.EXTRA_QUESTION_SET)).getId().getValue());
        assertEquals(0, PointsAudit.table.getAll().size());
    }

    @Test
    public void aRedoneSetEarnsRedoPointsAndPaceOnlyWithinTheSetsTime() throws Exception {
        // The first run takes 120 s in all, well inside the set's time.
        finishedPractice("/api/v1/questionset/3/", new int[]{30, 30, 30, 30}, new Boolean[]{true, true, true, true});
        // redone, now slower than the set's 360 s
        String redo = finishedPractice("/api/v1/questionset/3/", new int[]{100, 100, 100, 100}, new Boolean[]{true, false, false, false});
        PracticeRecapActivity recap = Robolectric.buildActivity(PracticeRecapActivity.class, recapIntent(redo)).setup().get();
        advance(1000);
        ArrayList<Integer> events = awardedEvents();
        assertEquals(4, events.stream().filter(e -> e == PointsEvent.PointsEvents.QUESTIONS_REDONE.ordinal()).count());
        assertTrue(events.contains(PointsEvent.PointsEvents.PRACTICE_REDONE.ordinal()));
        assertTrue(events.contains(PointsEvent.PointsEvents.CORRECT_ANSWERS_HIGH_REDONE.ordinal()));
        // Six events and no pace award: four questions redone, the redone practice, and one more
        // event for the correct answers.
        assertEquals(6, events.size());

        // a tap ends the recap; then the review's count of reviewed questions is rewarded only
        // when it is all of them
        recap.findViewById(R.id.points_recap).performClick();
        advance(1000);
        assertTrue(isShown(recap, R.id.buttons_section));
        int points = PointsSystem.getInstance().getTotalPoints();
        // The review reports 3 and then 4 of the set's 4 questions reviewed; only the complete
        // count earns anything.
        for (int numReviewed : new int[]{3, 4}) {
            recap.findViewById(R.id.debrief).performClick();
            shadowOf(recap).receiveResult(shadowOf(recap).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(PracticeRecapActivity.NUM_QUESTIONS_REVIEWED, numReviewed));
        }
        // Both returns together add exactly 5 points, so the report of 3 added none.
        assertEquals(points + 5, PointsSystem.getInstance().getTotalPoints());
        // The reward is a seventh event, after the six awarded on opening.
        assertEquals(PointsEvent.PointsEvents.SET_QUESTIONS_REVIEWED.ordinal(), (int) awardedEvents().get(6));
    }
}
