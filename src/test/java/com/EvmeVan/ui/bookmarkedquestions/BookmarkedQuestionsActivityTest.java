/*
 * Checks the bookmarked-question and bookmarked-flashcard sessions and their recap screens.
 * Questions are bookmarked straight into the local table before the practice screen is built, the
 * session is finished without answering, and the recap intent the practice screen starts is built
 * into a recap screen. The flashcard recap is built from a hand-made intent whose counts say the
 * single bookmarked card was studied.
 */
package com.EvmeVan.ui.bookmarkedquestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.ui.bookmarkedflashcards.BookmarkedFlashcardsActivity;
import com.EvmeVan.ui.bookmarkedflashcards.BookmarkedFlashcardsRecapActivity;
import com.EvmeVan.ui.practice.PracticeTestCase;
import com.EvmeVan.ui.test.TestReviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class BookmarkedQuestionsActivityTest extends PracticeTestCase {

    /**
     * Reads a TextView's text on the given screen; it throws if the id is not a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theBookmarkedQuestionsArePractisedAndTheirRecapOffersRedoWhileBookmarksRemain() throws Exception {
        // Each bookmark wraps a question loaded by id and is marked bookmarked before it is
        // stored.
        for (String id : new String[]{"/api/v1/question/1/", "/api/v1/question/9/"}) {
            BookmarkedQuestion bookmark = new BookmarkedQuestion(Question.table.getById(id));
            bookmark.is_bookmarked.set(true);
            BookmarkedQuestion.table.add(bookmark);
        }
        BookmarkedQuestionsActivity activity = Robolectric.buildActivity(BookmarkedQuestionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookmarkedQuestionsActivity.class)).setup().get();
        advance(4000);
        // Moves to the second question, index 1, so both questions have been shown before the
        // session is finished.
        swipeTo(activity, 1);
        activity.findViewById(R.id.finish_practice_button).performClick();
        waitFor(activity::isFinishing);

        List<Attempt> attempts = Attempt.table.getAll();
        // One attempt per bookmarked question is saved, though none was answered.
        assertEquals(2, attempts.size());
        for (Attempt attempt : attempts) {
            assertEquals(Attempt.AttemptSourceType.BookmarkedQuestion.ordinal(), (int) attempt.source_type.getValue());
            // An attempt takes its question set from the question itself, as a bookmarked question
            // has no set of its own in this session.
            assertEquals(attempt.question.get().question_set.getId(), attempt.question_set.getId());
        }

        Intent recapIntent = nextStartedActivity(activity);
        assertEquals(BookmarkedQuestionsRecapActivity.class.getName(), recapIntent.getComponent().getClassName());
        BookmarkedQuestionsRecapActivity recap = Robolectric.buildActivity(BookmarkedQuestionsRecapActivity.class, recapIntent).setup().get();
        advance(1000);
        // Neither question was answered, so none of the two counts as correct.
        assertEquals("0/2", text(recap, R.id.points_num_correct));
        assertTrue(isShown(recap, R.id.redo_session));
        recap.findViewById(R.id.debrief).performClick();
        // The debrief opens the review screen and waits for its result.
        assertEquals(TestReviewActivity.class.getName(), shadowOf(recap).getNextStartedActivityForResult().intent.getComponent().getClassName());
        recap.findViewById(R.id.redo_session).performClick();
        // Redo is offered while the bookmarks remain and starts the bookmarked-question session
        // again.
        assertEquals(BookmarkedQuestionsActivity.class.getName(), nextStartedActivity(recap).getComponent().getClassName());
    }

    @Test
    public void theBookmarkedFlashcardsAreStudiedAndTheirRecapCountsThem() throws Exception {
        BookmarkedFlashcard bookmark = new BookmarkedFlashcard(Flashcard.table.getAll().get(0));
        bookmark.is_bookmarked.set(true);
        BookmarkedFlashcard.table.add(bookmark);
        BookmarkedFlashcardsActivity activity = Robolectric.buildActivity(BookmarkedFlashcardsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookmarkedFlashcardsActivity.class)).setup().get();
        advance(100);
        // With one bookmarked card, the session stays open rather than finishing at once.
        assertFalse(activity.isFinishing());

        // The counts say the single card was studied out of one.
        Intent recapIntent = new Intent(RuntimeEnvironment.getApplication(), BookmarkedFlashcardsRecapActivity.class)
                .putExtra("num_studied_flashcards", 1).putExtra("num_flashcards", 1);
        BookmarkedFlashcardsRecapActivity recap = Robolectric.buildActivity(BookmarkedFlashcardsRecapActivity.class, recapIntent).setup().get();
        advance(1000);
        // All cards studied gives "Great!" in place of a score, and the flashcard recap has no
        // debrief.
        assertEquals("Great!", text(recap, R.id.points_num_correct));
        assertFalse(isShown(recap, R.id.debrief));
        recap.findViewById(R.id.redo_session).performClick();
        assertEquals(BookmarkedFlashcardsActivity.class.getName(), nextStartedActivity(recap).getComponent().getClassName());
    }
}
