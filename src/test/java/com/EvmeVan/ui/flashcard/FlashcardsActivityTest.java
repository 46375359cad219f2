/*
 * Checks the flashcard screens by driving their card stack with synthetic touch events. A drag
 * sends one down event, five moves spread evenly over the given time and an up event 20 ms after
 * the last move, then lets 300 ms pass; a tap is a down and up 50 ms apart, followed by 600 ms.
 * The lesson test swipes a three-card deck, checks the counts the recap intent carries and the
 * points the recap grants. The other two tests check that a recap ending by itself finishes on one
 * back press, and that a question's flashcards close after the last card with no recap.
 */
package com.EvmeVan.ui.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.EvmeVan.R;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.flashcard.swipecards.view.CardContainer;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class FlashcardsActivityTest extends PracticeTestCase {

    /** A finger drags across the card stack by dx and lifts. */
    private static void drag(CardContainer cards, float dx) {
        drag(cards, dx, 100);
    }

    /**
     * With dx 600 and millis 100, moves land at x+120, x+240 and so on at down+20 through
     * down+100, and the up event comes at down+120 at x+600. The step time uses int arithmetic, so
     * it is rounded down.
     */
    private static void drag(CardContainer cards, float dx, int millis) {
        long down = SystemClock.uptimeMillis();
        // Touches start at the middle of the stack, so a drag by 0.6 of the width ends past its
        // right edge.
        float x = cards.getWidth() / 2f;
        float y = cards.getHeight() / 2f;
        cards.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++)
            cards.dispatchTouchEvent(MotionEvent.obtain(down, down + step * millis / 5, MotionEvent.ACTION_MOVE, x + dx * step / 5, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(down, down + millis + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Time moves on so the next assertion sees the stack after the drag has been handled.
        advance(300);
    }

    /** A finger taps the middle of the card stack. */
    private static void tap(CardContainer cards) {
        long down = SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cards.getWidth() / 2f, cards.getHeight() / 2f, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, cards.getWidth() / 2f, cards.getHeight() / 2f, 0));
        // The wait after the tap is longer than a drag's, so the card has turned over before it is
        // read.
        advance(600);
    }

    private static String title(CardContainer cards) {
        // Reads the title of the card on top of the stack.
        return ((TextView) cards.getSelectedView().findViewById(R.id.textViewTitle)).getText().toString();
    }

    @Test
    public void aLessonsCardsAreSwipedThroughAndTheRecapLeadsToItsPractice() throws Exception {
        // Reading the Clues: three cards, of the concepts Signal Words (twice) and Context Clues
        ActivityController<FlashcardsActivity> controller = Robolectric.buildActivity(FlashcardsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FlashcardsActivity.class)
                        .putExtra(FlashcardsActivity.EXTRA_LESSON_ID, "/api/v1/lesson/1/")).setup();
        FlashcardsActivity activity = controller.get();
        advance(100);
        assertEquals("Reading the Clues", ((TextView) activity.findViewById(R.id.lesson_name)).getText().toString());
        // Opening the lesson already records one learned row.
        assertEquals(1, TheoryLearned.table.getAll().size());
        CardContainer cards = (CardContainer) activity.findViewById(R.id.layoutview);
        assertEquals("Signal Words", title(cards));

        // a tap turns the card over: studied
        tap(cards);
        // Child 1 of the flipper is the card's back, so the tap turned it over and the card counts
        // as studied.
        assertEquals(1, ((ViewAnimator) cards.getSelectedView().findViewById(R.id.viewFlipper)).getDisplayedChild());
        shadowOf(activity).clickMenuItem(R.id.bookmark);
        assertTrue(BookmarkedFlashcard.table.getAll().get(0).is_bookmarked.getValue());

        // known, to the right; not known, to the left; a short slow drag springs back
        drag(cards, cards.getWidth() * 0.6f);
        // A fast drag over 0.6 of the width moves to the next card, index 1.
        assertEquals(1, activity.index);
        // A tenth of the width over 2000 ms is too short and slow to swipe, so the index stays at
        // 1.
        drag(cards, cards.getWidth() * 0.1f, 2000);
        assertEquals(1, activity.index);
        // A left swipe also moves on; after two cards the third, Context Clues, is on top.
        drag(cards, -cards.getWidth() * 0.6f);
        assertEquals("Context Clues", title(cards));
        // Swiping the last card ends the deck: the screen finishes and starts the recap.
        drag(cards, cards.getWidth() * 0.6f);
        advance(500);
        assertTrue(activity.isFinishing());
        Intent recapIntent = shadowOf(activity).getNextStartedActivity();
        // Only the tapped card counts as studied, out of the three in the deck.
        assertEquals(1, recapIntent.getIntExtra(FlashcardsRecapActivity.EXTRA_NUM_STUDIED_FLASHCARDS, 0));
        assertEquals(3, recapIntent.getIntExtra(FlashcardsRecapActivity.EXTRA_NUM_FLASHCARDS, 0));
        // The screen is destroyed before the test waits for the server to hold one bookmark row
        // and one learned row.
        controller.pause().stop().destroy();
        waitFor(() -> server.getRows("bookmarkedflashcard").size() == 1 && server.getRows("theorylearned").size() == 1);

        // the recap: a studied card (1 point) and the finished deck (10 points)
        FlashcardsRecapActivity recap = Robolectric.buildActivity(FlashcardsRecapActivity.class, recapIntent).setup().get();
        advance(1000);
        // One studied card gives 1 point and the finished deck gives 10, so the total is 11.
        assertEquals(1 + 10, PointsSystem.getInstance().getTotalPoints());
        assertEquals("Studied 1/3", ((TextView) recap.findViewById(R.id.num_studied_flashcards)).getText().toString());
        // Tapping the points shows the recap's buttons; a lesson recap offers practice and no
        // debrief.
        recap.findViewById(R.id.points_recap).performClick();
        advance(1000);
        assertTrue(isShown(recap, R.id.start_practice));
        assertFalse(isShown(recap, R.id.debrief));
        recap.findViewById(R.id.start_practice).performClick();
        Intent practice = shadowOf(recap).getNextStartedActivity();
        assertEquals(PracticeQuestionsActivity.class.getName(), practice.getComponent().getClassName());
        // The practice opened from lesson 1 is for question set 1.
        assertEquals("/api/v1/questionset/1/", ((QuestionSet) practice.getParcelableExtra(PracticeQuestionsActivity.EXTRA_QUESTION_SET)).getId().getValue());
    }

    @Test
    public void aRecapThatEndedByItselfIsLeftWithOneBack() throws Exception {
        FlashcardsRecapActivity recap = Robolectric.buildActivity(FlashcardsRecapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FlashcardsRecapActivity.class)
                        .putExtra(FlashcardsRecapActivity.EXTRA_LESSON_ID, "/api/v1/lesson/2/")
                        .putExtra(FlashcardsRecapActivity.EXTRA_NUM_STUDIED_FLASHCARDS, 2)
                        .putExtra(FlashcardsRecapActivity.EXTRA_NUM_FLASHCARDS, 2)).setup().get();
        // After 6000 ms the recap has ended by itself and shows its buttons with the nice-progress
        // text.
        advance(6000);
        assertTrue(isShown(recap, R.id.buttons_section));
        assertEquals(recap.getString(R.string.nice_progress), ((TextView) recap.findViewById(R.id.points_num_correct)).getText().toString());
        // A single back press finishes the recap.
        recap.onBackPressed();
        assertTrue(recap.isFinishing());
    }

    @Test
    public void aQuestionsCardsCloseAfterTheLastWithNoRecap() throws Exception {
        // as the review opens the flashcards of a question
        FlashcardViewActivity activity = Robolectric.buildActivity(FlashcardViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FlashcardViewActivity.class)
                        .putExtra(FlashcardViewActivity.EXTRA_FLASHCAR_IDS, new String[]{"/api/v1/flashcard/6/", "/api/v1/flashcard/10/"})).setup().get();
        advance(100);
        CardContainer cards = (CardContainer) activity.findViewById(R.id.layoutview);
        // One card is built for each of the two ids.
        assertEquals(2, cards.getChildCount());
        assertEquals("Percent Change", title(cards));
        drag(cards, cards.getWidth() * 0.6f);
        drag(cards, -cards.getWidth() * 0.6f);
        advance(500);
        assertTrue(activity.isFinishing());
        // Flashcards opened for a question start nothing when they end, so there is no recap.
        assertNull(nextStartedActivity(activity));
        // no lesson, so nothing is learned
        assertEquals(0, TheoryLearned.table.getAll().size());
    }
}
