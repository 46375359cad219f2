/*
 * Starts the initial test as if from the dashboard and finishes it with no answers. It then checks
 * that the recap scores zero out of the number of stored initial-test attempts, and that its
 * debrief opens a review of those attempts.
 */
package com.EvmeVan.ui.initialtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.practice.PracticeTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InitialTestRecapActivityTest extends PracticeTestCase {

    /**
     * Reads a view's text as a string; the view must be a TextView or the cast fails.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theInitialTestFinishesIntoItsRecapWhoseDebriefReviewsItsAttempts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitialTestActivity.class)
                .putExtra(InitialTestWelcomeActivity.EXTRA_INITIAL_TEST_FROM_DASHBOARD, true);
        InitialTestActivity test = Robolectric.buildActivity(InitialTestActivity.class, intent).setup().get();
        advance(4000);
        test.findViewById(R.id.finish_practice_button).performClick();
        waitFor(test::isFinishing);

        // Counts the attempts whose stored source type equals the InitialTest ordinal, which is
        // the total the recap should show.
        int numAttempts = Attempt.table.getBy(Attempt.table.getFields().source_type,
                Attempt.AttemptSourceType.InitialTest.ordinal()).size();
        assertTrue(numAttempts > 0);
        Intent recapIntent = nextStartedActivity(test);
        assertEquals(InitialTestRecapActivity.class.getName(), recapIntent.getComponent().getClassName());
        InitialTestRecapActivity recap = Robolectric.buildActivity(InitialTestRecapActivity.class, recapIntent).setup().get();
        advance(1000);
        // No answer was given, so none is correct: with 3 attempts the recap shows "0/3".
        assertEquals("0/" + numAttempts, text(recap, R.id.points_num_correct));
        assertTrue(isShown(recap, R.id.next_lesson));
        assertEquals(recap.getString(R.string.continue_practice), text(recap, R.id.next_lesson));

        recap.findViewById(R.id.debrief).performClick();
        Intent reviewIntent = nextStartedActivity(recap);
        assertEquals(InitialTestReviewActivity.class.getName(), reviewIntent.getComponent().getClassName());
        InitialTestReviewActivity review = Robolectric.buildActivity(InitialTestReviewActivity.class, reviewIntent).setup().get();
        advance(1000);
        assertEquals("Not answered", text(review, R.id.question_debrief_status));
        // The right arrow is enabled only when there is a next attempt: 1 attempt gives a disabled
        // arrow, 2 or more an enabled one.
        assertEquals(numAttempts > 1, review.findViewById(R.id.questionArrowRight).isEnabled());
    }
}
