/*
 * Tests the practice selector of lesson 1. open builds it for a lesson id, and task finds a
 * carousel button by its title: "Theory" for index 0, "Practice n" for the other indexes. While
 * the theory is unlearned, the first set is disabled and Theory opens the flashcards. After the
 * theory is learned and set 1 is solved, a rebuilt selector sends set 1 to its recap and set 2 to
 * practice.
 */
package com.EvmeVan.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.ui.flashcard.FlashcardsActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.practice.PracticeTestCase;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.user.UserProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PracticeSelectorActivityTest extends PracticeTestCase {

    private static PracticeSelectorActivity open(String lessonId) {
        return Robolectric.buildActivity(PracticeSelectorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PracticeSelectorActivity.class)
                        .putExtra(PracticeSelectorActivity.EXTRA_LESSON_ID, lessonId)).setup().get();
    }

    /** The carousel's task buttons: flashcards, then the lesson's question sets. */
    private static View task(PracticeSelectorActivity activity, int index) {
        // The carousel's first child is the pager that holds the task buttons.
        ViewGroup pager = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.practice_task_carousel)).getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Keeps only children the adapter accepts as their own page objects, then matches the
            // title; it throws when none matches.
            if (((LtgViewPager) pager).getAdapter().isViewFromObject(child, child)
                    && ((TextView) child.findViewById(R.id.title)).getText().toString().equals(index == 0 ? "Theory" : "Practice " + index))
                return child;
        }
        throw new AssertionError("no task " + index);
    }

    @Test
    public void theSetsOfALessonOpenInOrderAndASolvedSetOpensItsRecap() throws Exception {
        // Reading the Clues: flashcards and two question sets; the theory is not learned yet
        PracticeSelectorActivity activity = open("/api/v1/lesson/1/");
        advance(100);
        assertEquals("Reading the Clues", ((TextView) activity.findViewById(R.id.lesson_title)).getText().toString());
        assertEquals("Text Completion 1/1", ((TextView) activity.findViewById(R.id.section_title)).getText().toString());
        // The first set stays disabled until the theory of the lesson is learned.
        assertFalse(task(activity, 1).isEnabled());
        task(activity, 0).performClick();
        Intent flashcards = nextStartedActivity(activity);
        assertEquals(FlashcardsActivity.class.getName(), flashcards.getComponent().getClassName());
        // The flashcards receive the lesson id as "extra_lesson_id".
        assertEquals("/api/v1/lesson/1/", flashcards.getStringExtra("extra_lesson_id"));

        // theory learned and the first set solved: the first set opens its recap, the second its practice
        TheoryLearned.table.add(new TheoryLearned(Lesson.table.getById("/api/v1/lesson/1/")));
        TheoryLearned.table.flush();
        UserProgress.getInstance().updateTheoryLearned();
        // The session uuid of the solved practice is kept to match the recap's extra.
        String session = finishedPractice("/api/v1/questionset/1/", new int[]{30, 30, 30, 30}, new Boolean[]{true, true, true, true});
        // A new selector is built so its tasks show the new progress.
        activity = open("/api/v1/lesson/1/");
        advance(100);
        assertEquals(View.VISIBLE, task(activity, 1).findViewById(R.id.checkmark).getVisibility());
        assertTrue(task(activity, 2).isEnabled());

        task(activity, 1).performClick();
        Intent recap = nextStartedActivity(activity);
        assertEquals(PracticeRecapActivity.class.getName(), recap.getComponent().getClassName());
        assertEquals(session, recap.getStringExtra("extra_session_uuid"));
        // Opening an already solved set shows its recap without points.
        assertTrue(recap.getBooleanExtra("extra_no_points", false));

        task(activity, 2).performClick();
        Intent practice = nextStartedActivity(activity);
        assertEquals(PracticeQuestionsActivity.class.getName(), practice.getComponent().getClassName());
        // The second set of this lesson is question set 5.
        assertEquals("/api/v1/questionset/5/", ((QuestionSet) practice.getParcelableExtra("question_set")).getId().getValue());
    }
}
