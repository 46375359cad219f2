/*
 * Robolectric tests of the school matcher's start screen, which sets its title and buttons from
 * the saved answers, the user's profile progress, and two redo counters kept in LocalStorage. The
 * start helper builds the activity and idles the main looper for 600 ms so delayed view updates
 * run before the assertions. The tests cover a first visit, a visit with answers saved, a
 * completed matcher, and a redo still in progress.
 */
package com.EvmeVan.ui.recommendationtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.user.UserProfileProgress;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class SchoolMatcherStartActivityTest extends MatcherTestCase {

    private SchoolMatcherStartActivity start() {
        SchoolMatcherStartActivity activity = Robolectric.buildActivity(SchoolMatcherStartActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    @Test
    public void aFirstTimerIsWelcomedAndStartsTheQuestions() {
        SchoolMatcherStartActivity activity = start();

        // With nothing saved, the welcome text and start button show, and the redo button is
        // INVISIBLE, so it keeps its place in the layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_redone_questions).getVisibility());
        // Back does nothing on this screen: the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Starting opens the questions and finishes the start screen.
        activity.findViewById(R.id.start_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolMatcherQuestionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedAnswersShowContinueAndACompletedMatcherShowsRedoUnlessARedoIsUnderway() {
        // Gender and age answers alone mark a matcher left part way, so the screen offers to
        // continue and shows a quit button.
        saveGenderAndAge();
        SchoolMatcherStartActivity activity = start();
        assertEquals(activity.getString(R.string.school_matcher_continue_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(R.string.continue_button), ((Button) activity.findViewById(R.id.start_button)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quit_button).getVisibility());

        // Completed: a region is saved, and a finished run leaves both redo keys at 0.
        saveAnswer(AppGeneralData.GeneralDataType.WORLD_REGION, "CANADA");
        // Refreshes the profile progress so the newly saved region is counted before the next
        // start.
        UserProfileProgress.getInstance().update();
        LocalStorage.getInstance().set(LocalStorage.SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_STAGE, 0);
        LocalStorage.getInstance().set(LocalStorage.SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_QUESTION, 0);
        // A new activity is built so the screen is set up again from the changed state.
        activity = start();
        assertEquals(activity.getString(R.string.school_matcher_redone_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_view_previous_results).getVisibility());
        // The start button gives way to the button that reopens the previous results.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.start_button).getVisibility());
        activity.findViewById(R.id.button_view_previous_results).performClick();
        assertEquals(SchoolMatcherResultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A redo left at its fourth question continues.
        LocalStorage.getInstance().set(LocalStorage.SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_QUESTION, 3);
        activity = start();
        assertEquals(activity.getString(R.string.school_matcher_continue_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }
}
