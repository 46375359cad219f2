/*
 * Drives a timed standard test from its intro screen through to the review screen, building each
 * next screen from the intent the previous one fired. The intro picks four standard-test questions
 * and passes their ids. The test screen is swiped through without answering, then finished through
 * its dialog. Finishing must store four attempts sharing one session, sync them to the stub server
 * and start the recap, which shows zero of four and no redo. From the recap, the debrief opens the
 * review screen, whose arrows step between the unanswered questions.
 */
package com.EvmeVan.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.practice.PracticeTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class TestActivityTest extends PracticeTestCase {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps finish and returns the finish dialog it opens. */
    private static AlertDialog finishDialog(TestActivity test) {
        test.findViewById(R.id.finish_practice_button).performClick();
        idle();
        // The dialog is found through the fragment tagged "finish test dialog", so the tag must
        // match the one the test screen uses.
        return (AlertDialog) ((DialogFragment) test.getFragmentManager().findFragmentByTag("finish test dialog")).getDialog();
    }

    @Test
    public void aTimedTestIsConfiguredTakenFinishedSavedAsAStandardTestAndReviewed() throws Exception {
        TestIntroActivity intro = Robolectric.buildActivity(TestIntroActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestIntroActivity.class)).setup().get();
        // all categories: the two categories' defaults (2 + 2) of their maxima (4 + 4)
        assertEquals("4 questions", text(intro, R.id.num_questions));
        intro.findViewById(R.id.start_test_button).performClick();
        // Disabled right after the tap, before the next screen has started, so a second tap cannot
        // start another test.
        assertFalse(intro.findViewById(R.id.start_test_button).isEnabled());
        final Intent[] started = {null};
        // Each poll moves the clock 100 ms and stops once the intro has started an activity; the
        // one-element array lets the lambda hand that intent out.
        waitFor(() -> { advance(100); return (started[0] = nextStartedActivity(intro)) != null; });
        assertEquals(TestActivity.class.getName(), started[0].getComponent().getClassName());
        String[] ids = started[0].getStringArrayExtra(TestActivity.EXTRA_QUESTION_IDS);
        assertEquals(4, ids.length);
        for (String id : ids)
            assertEquals(Question.SourceType.StandardTest.ordinal(), (int) Question.table.getById(id).source_type.getValue());

        TestActivity test = Robolectric.buildActivity(TestActivity.class, started[0]).setup().get();
        // Moves the clock past the screen's start-up work so the finish button shows its label.
        advance(4000);
        assertEquals("Finish test", text(test, R.id.finish_practice_button));
        // Visits pages 1 to 3 after the first without answering, so all four attempts end up
        // unanswered and not correct.
        for (int i = 1; i < 4; i++)
            swipeTo(test, i);

        // the finish dialog: revisit keeps the test going, finish ends it
        finishDialog(test).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(test.isFinishing());
        finishDialog(test).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button ends the test, and the activity finishes asynchronously.
        waitFor(test::isFinishing);

        List<Attempt> attempts = Attempt.table.getAll();
        assertEquals(4, attempts.size());
        String session = attempts.get(0).source_session_uuid.getValue();
        for (Attempt attempt : attempts) {
            assertEquals(Attempt.AttemptSourceType.StandardTest.ordinal(), (int) attempt.source_type.getValue());
            // source_uuid is the session UUID with its hyphens removed, cut to 30 characters: 36
            // characters become 32 hex digits, of which the first 30 are kept.
            assertEquals(session.replace("-", "").substring(0, 30), attempt.source_uuid.getValue());
        }
        // The attempts also reach the stub server asynchronously, hence the wait.
        waitFor(() -> server.getRows("attempt").size() == 4);

        Intent recapIntent = nextStartedActivity(test);
        assertEquals(TestRecapActivity.class.getName(), recapIntent.getComponent().getClassName());
        TestRecapActivity recap = Robolectric.buildActivity(TestRecapActivity.class, recapIntent).setup().get();
        advance(1000);
        assertEquals("0/4", text(recap, R.id.points_num_correct));
        // The redo button stays hidden on a test recap.
        assertFalse(isShown(recap, R.id.redo_session));

        recap.findViewById(R.id.debrief).performClick();
        ShadowActivity.IntentForResult review = shadowOf(recap).getNextStartedActivityForResult();
        assertEquals(TestReviewActivity.class.getName(), review.intent.getComponent().getClassName());
        TestReviewActivity reviewActivity = Robolectric.buildActivity(TestReviewActivity.class, review.intent).setup().get();
        advance(1000);
        assertTrue(isShown(reviewActivity, R.id.questions_debrief_status_bar));
        // No answer was given, so the review reports the question as not answered.
        assertEquals("Not answered", text(reviewActivity, R.id.question_debrief_status));
        // The first question has nothing before it. After one step right and 700 ms for the page
        // change, the left arrow is enabled.
        assertFalse(reviewActivity.findViewById(R.id.questionArrowLeft).isEnabled());
        reviewActivity.findViewById(R.id.questionArrowRight).performClick();
        advance(700);
        assertTrue(reviewActivity.findViewById(R.id.questionArrowLeft).isEnabled());
        assertNotNull(reviewActivity);
    }
}
