/*
 * Walks from a finished practice through its recap into the review screen, starting the review
 * with the intent the recap's debrief button produced. Each question's page is checked through the
 * HTML last handed to its WebView, which marks the picked and the right choices and carries the
 * explanation. The test also opens and closes the x-ray panel, opens a question's flashcards and
 * checks the result the review returns to the recap.
 */
package com.EvmeVan.ui.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.ui.flashcard.FlashcardViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PracticeReviewActivityTest extends PracticeTestCase {

    /**
     * The HTML last given to loadDataWithBaseURL on the question's WebView; review markings are
     * read from this text.
     */
    private static String html(QuestionView view) {
        return shadowOf(view.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theReviewStepsThroughTheAnswersWithTheRightChoiceTheExplanationAndTheXray() throws Exception {
        // Reading the Clues: right, wrong, right, skipped
        String session = finishedPractice("/api/v1/questionset/1/", new int[]{40, 50, 60, 0},
                new Boolean[]{true, false, true, null});
        PracticeRecapActivity recap = Robolectric.buildActivity(PracticeRecapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PracticeRecapActivity.class)
                        .putExtra(PracticeRecapActivity.EXTRA_SESSION_UUID, session)
                        .putExtra(PracticeRecapActivity.EXTRA_NO_POINTS, true)).setup().get();
        recap.findViewById(R.id.debrief).performClick();
        // The review is started from the recap's own intent, so it gets the same session extras.
        Intent debrief = shadowOf(recap).getNextStartedActivityForResult().intent;

        PracticeReviewActivity review = Robolectric.buildActivity(PracticeReviewActivity.class, debrief).setup().get();
        idle();
        assertEquals(View.GONE, review.findViewById(R.id.countdown).getVisibility());
        for (int i = 0; i < 3; i++)
            pageLoads(review.questionViews.get(i));

        // the picked right choice ("florid", B), and the explanation
        String first = html(review.questionViews.get(0));
        // Answer ids count from zero, so answer-1 is choice B, marked both picked and right.
        assertTrue(first.contains("id=\"answer-1\" class=\"answer  review success\""));
        assertTrue(first.contains("<b>Florid</b> means exactly that"));
        // a wrong pick, and the right choice beside it
        String second = html(review.questionViews.get(1));
        // A wrong pick is marked wrong, and the right choice is marked correct next to it.
        assertTrue(second.contains("review wrong"));
        assertTrue(second.contains("review correct"));

        // the x-ray of the first question: its keyword's flashcard, under the question, which
        // makes room for the x-ray's bar and tab (60 + 32 dp)
        review.findViewById(R.id.xray_button).performClick();
        advance(500);
        TextView title = (TextView) ((TextSwitcher) review.findViewById(R.id.title)).getCurrentView();
        assertEquals("Signal Words", title.getText().toString());
        assertEquals("javascript:show(0,0)", shadowOf((WebView) review.findViewById(R.id.flashcard_content)).getLastLoadedUrl());
        assertEquals("javascript:setPadding(92)", shadowOf(review.questionViews.get(0).getWebView()).getLastLoadedUrl());
        // A second click closes the x-ray before moving on.
        review.findViewById(R.id.xray_button).performClick();
        advance(500);

        swipeTo(review, 1);
        swipeTo(review, 2);
        swipeTo(review, 3);
        pageLoads(review.questionViews.get(3));
        String skipped = html(review.questionViews.get(3));
        // For the skipped question only the right choice is marked, with no pick marked wrong or
        // successful.
        assertTrue(skipped.contains("review correct"));
        assertFalse(skipped.contains("review wrong") || skipped.contains("review success"));

        // the question's flashcards open from its page
        page(review.questionViews.get(3)).goToFlashcards();
        Intent flashcards = shadowOf(review).getNextStartedActivity();
        assertEquals(FlashcardViewActivity.class.getName(), flashcards.getComponent().getClassName());
        // The question's first flashcard id leads the list passed to the flashcard screen.
        assertEquals("/api/v1/flashcard/3/", flashcards.getStringArrayExtra(FlashcardViewActivity.EXTRA_FLASHCAR_IDS)[0]);

        // Going home finishes the review with RESULT_OK and reports all 4 questions as reviewed.
        shadowOf(review).clickMenuItem(android.R.id.home);
        assertTrue(review.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        assertEquals(4, shadowOf(review).getResultIntent().getIntExtra(PracticeRecapActivity.NUM_QUESTIONS_REVIEWED, 0));
    }
}
