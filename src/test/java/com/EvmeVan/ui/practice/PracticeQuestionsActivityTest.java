/*
 * Tests of the practice screen, driven through the PracticeTestCase helpers: a set is started and
 * its countdown waited out, question pages are made to finish loading, answers are picked through
 * the page's script interface, and swiping between pages fixes an attempt's answered and correct
 * flags. Finishing saves one Attempt per question, locally and on the test server, and opens the
 * recap with the session's uuid. Single choice, multiple choice, numeric and fraction answers are
 * covered, along with the per-question clock, the end dialog and passages with line numbers.
 */
package com.EvmeVan.ui.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.view.TextDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;

public class PracticeQuestionsActivityTest extends PracticeTestCase {

    /**
     * Keys the saved attempts by question resource URI; a second attempt for the same question
     * would replace the first, so the size checks also prove there is one attempt per question.
     */
    private static HashMap<String, Attempt> attemptsByQuestion() {
        HashMap<String, Attempt> attempts = new HashMap<>();
        for (Attempt attempt : Attempt.table.getAll())
            attempts.put((String) attempt.question.getId(), attempt);
        return attempts;
    }

    @Test
    public void practiceASetFromTheCountdownToThePointsOfTheRecap() throws Exception {
        // Percents and Ratios: two single-choice questions, then a numeric entry
        PracticeQuestionsActivity activity = startPractice("/api/v1/questionset/3/");
        assertEquals(View.GONE, activity.findViewById(R.id.countdown).getVisibility());
        // Four pages, each with its own attempt, as the four saved attempts checked below confirm.
        assertEquals(4, activity.questionViews.size());
        // Only the first three pages are loaded here; the fourth is loaded after swiping to it.
        for (int i = 0; i < 3; i++)
            pageLoads(activity.questionViews.get(i));
        assertEquals(View.GONE, activity.questionContainerViews.get(0).findViewById(R.id.question_loader).getVisibility());

        // "$60" is choice B; five seconds go by on the question
        page(activity.questionViews.get(0)).selectAnswer(1);
        // The page is shown and loaded, so these five seconds count toward the first question's
        // duration, hence the check of at least 5 below.
        advance(5000);
        // Swiping one page at a time leaves each earlier question's attempt graded on the way.
        swipeTo(activity, 1);
        swipeTo(activity, 2);
        swipeTo(activity, 3);
        pageLoads(activity.questionViews.get(3));

        EditText entry = (EditText) activity.questionContainerViews.get(3).findViewById(R.id.discrete);
        // Typed a digit at a time, as a keyboard would, so each step is checked by the field's
        // input rules.
        entry.setText("6");
        entry.setText("60");
        // nine digits are more than a number may have: refused, the field keeps its text
        entry.setText("600000000");
        assertEquals("60", entry.getText().toString());
        assertTrue(isShown(activity, R.id.finish_practice_button));
        activity.findViewById(R.id.finish_practice_button).performClick();
        // Finishing saves the attempts before the activity finishes, so the table is read only
        // after isFinishing turns true.
        waitFor(activity::isFinishing);

        HashMap<String, Attempt> attempts = attemptsByQuestion();
        // Four attempts although question 10 was never answered: an untouched question is saved
        // too, with both flags false.
        assertEquals(4, attempts.size());
        Attempt single = attempts.get("/api/v1/question/9/");
        assertTrue(single.is_correct.getValue());
        assertTrue(single.duration.getValue() >= 5);
        assertFalse(attempts.get("/api/v1/question/10/").is_answered.getValue());
        assertFalse(attempts.get("/api/v1/question/10/").is_correct.getValue());
        assertEquals("60", attempts.get("/api/v1/question/12/").open_answer.getValue());
        assertTrue(attempts.get("/api/v1/question/12/").is_correct.getValue());
        // Local saving is not the end: the attempts must also reach the test server, which is
        // polled until all four rows are there.
        waitFor(() -> server.getRows("attempt").size() == 4);

        Intent recapIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PracticeRecapActivity.class.getName(), recapIntent.getComponent().getClassName());
        assertEquals(single.source_session_uuid.getValue(), recapIntent.getStringExtra(PracticeRecapActivity.EXTRA_SESSION_UUID));

        // The recap awards the session's points: 2 completed (5 each), a finished practice (20)
        // that also finishes the lesson's only set (50), 2 hard questions correct (8 each) and
        // the pace bonus of both (5 each)
        Robolectric.buildActivity(PracticeRecapActivity.class, recapIntent).setup();
        advance(1000);
        // The components add up to 106 points in all.
        assertEquals(10 + 20 + 50 + 16 + 10, PointsSystem.getInstance().getTotalPoints());
        // Every PointsAudit row kept locally must also reach the server.
        waitFor(() -> server.getRows("pointsaudit").size() == PointsAudit.table.getAll().size());
    }

    @Test
    public void aMultipleChoiceQuestionIsRightOnlyWithExactlyItsCorrectChoices() throws Exception {
        // Main Idea and Inference: the second question takes up to three of its three choices,
        // of which the first two are right
        PracticeQuestionsActivity activity = startPractice("/api/v1/questionset/2/");
        for (int i = 0; i < 3; i++)
            pageLoads(activity.questionViews.get(i));
        swipeTo(activity, 1);
        QuestionView question = activity.questionViews.get(1);
        // Picking all three choices includes the wrong one, so the attempt counts as answered but
        // not correct once the page is left.
        page(question).selectAnswer(0);
        page(question).selectAnswer(1);
        page(question).selectAnswer(2);
        swipeTo(activity, 2);
        // activity.attempts is indexed like the pages, so index 1 is the attempt of the
        // multiple-choice question.
        Attempt attempt = activity.attempts.get(1);
        assertTrue(attempt.is_answered.getValue());
        assertFalse(attempt.is_correct.getValue());

        // a second tap takes a choice back
        swipeTo(activity, 1);
        // Tapping the third choice again removes it, leaving the two right choices, which is then
        // graded correct.
        page(question).selectAnswer(2);
        assertEquals(2, attempt.answers.getSize());
        swipeTo(activity, 2);
        assertTrue(attempt.is_correct.getValue());
    }

    @Test
    public void aNumberIsKeptAsTypedWithinItsLimitsAndALoneMinusIsNoAnswer() throws Exception {
        PracticeQuestionsActivity activity = startPractice("/api/v1/questionset/3/");
        swipeTo(activity, 1);
        swipeTo(activity, 2);
        swipeTo(activity, 3);
        Attempt attempt = activity.attempts.get(3);
        EditText entry = (EditText) activity.questionContainerViews.get(3).findViewById(R.id.discrete);
        View minus = activity.questionContainerViews.get(3).findViewById(R.id.discrete_minus_sign);

        // A leading dot gets a zero in front of it.
        entry.setText(".5");
        assertEquals("0.5", entry.getText().toString());
        // A second dot is refused, and the field keeps its previous text.
        entry.setText("0.5.");
        assertEquals("0.5", entry.getText().toString());
        entry.setText("1234.5678");
        assertEquals("1234.5678", entry.getText().toString());
        // Also refused, so the field keeps the last accepted value.
        entry.setText("12345678.");
        assertEquals("1234.5678", entry.getText().toString());
        // Set first so that the next edit differs only by the appended minus.
        entry.setText("12.");
        // a typed minus sets the sign apart from the digits; a trailing dot is completed
        entry.setText("12.-");
        assertEquals("12.", entry.getText().toString());
        // The field keeps "12." while the stored answer carries the sign and the completed
        // decimal: "-12.0".
        assertEquals("-12.0", attempt.open_answer.getValue());

        // the sign alone, with no digits, is left as no answer
        entry.setText("");
        assertEquals("-", attempt.open_answer.getValue());
        swipeTo(activity, 2);
        // Swiping away grades the attempt, and the stored "-" is not counted as answered.
        assertFalse(attempt.is_answered.getValue());

        // graded by value: 60.0 is 60
        swipeTo(activity, 3);
        // The sign is still set from the typed minus; this click clears it, so "60." is stored
        // unsigned and grades equal to the expected 60.
        minus.performClick();
        entry.setText("60.");
        swipeTo(activity, 2);
        assertTrue(attempt.is_correct.getValue());
    }

    @Test
    public void aFractionIsGradedByValueAndAFractionWithAnEmptyPartIsNoAnswer() throws Exception {
        // The numeric entry of the set, asked as a fraction
        LtgDatabase.getInstance().getWritableDatabase().execSQL("UPDATE question SET answer_type = ?, answer = ? WHERE resource_uri = ?",
                new Object[]{Question.AnswerType.Fraction.ordinal(), "3/4", "/api/v1/question/12/"});
        PracticeQuestionsActivity activity = startPractice("/api/v1/questionset/3/");
        swipeTo(activity, 3);
        Attempt attempt = activity.attempts.get(3);
        View fraction = activity.questionContainerViews.get(3).findViewById(R.id.fraction_section);
        EditText numerator = (EditText) fraction.findViewById(R.id.numerator);
        EditText denominator = (EditText) fraction.findViewById(R.id.denominator);

        // Three incomplete fractions: no numerator, a numerator that is only a minus, no
        // denominator; none may count as answered, and the assertion message shows what was
        // stored.
        for (String[] entry : new String[][]{{"", "4"}, {"-", "4"}, {"3", ""}}) {
            numerator.setText(entry[0]);
            denominator.setText(entry[1]);
            swipeTo(activity, 2);
            assertFalse(attempt.open_answer.getValue(), attempt.is_answered.getValue());
            swipeTo(activity, 3);
        }
        // As in the numeric case, the minus typed in the loop leaves the sign set and this click
        // clears it: the stored answer is "6/8" with no sign, and 6/8 equals 3/4, so it is graded
        // right.
        fraction.findViewById(R.id.fraction_minus_sign).performClick();
        numerator.setText("6");
        denominator.setText("8");
        swipeTo(activity, 2);
        assertEquals("6/8", attempt.open_answer.getValue());
        assertTrue(attempt.is_correct.getValue());
    }

    @Test
    public void theClockRunsOnlyOnAShownQuestionWhileTheEndDialogIsClosedAndQuitSavesNothing() throws Exception {
        PracticeQuestionsActivity activity = startPractice("/api/v1/questionset/3/");
        Attempt attempt = activity.attempts.get(0);
        // still loading: no time counts
        advance(3000);
        // The first page has not finished loading, so three seconds pass without any time counted.
        assertEquals(Integer.valueOf(0), attempt.duration.getValue());
        pageLoads(activity.questionViews.get(0));
        advance(10000);
        int duration = attempt.duration.getValue();
        // Ten seconds on a loaded page may record 9 or 10 seconds; the check allows both.
        assertTrue(String.valueOf(duration), duration >= 9 && duration <= 10);
        // 360 s for the set: 90 s a question, the budget of the section's first question
        assertEquals(String.format("%02d:%02d", (360 - duration) / 60, (360 - duration) % 60),
                activity.actionBarMenu.findItem(R.id.practice_duration).getTitle());

        // Back opens the end dialog; the clock stops while it is open
        activity.onBackPressed();
        assertTrue(activity.endDialog.isShowing());
        advance(5000);
        // Five seconds pass with the dialog open and the duration stays as it was.
        assertEquals(Integer.valueOf(duration), attempt.duration.getValue());
        // The first button closes the dialog, and the clock counts again.
        activity.endDialog.getButtons().get(0).performClick();
        assertFalse(activity.endDialog.isShowing());
        // past the set's time: the remaining time turns into red overtime
        advance(400 * 1000);
        // The time left gives way to a TextDrawable icon in the menu.
        assertTrue(activity.actionBarMenu.findItem(R.id.practice_duration).getIcon() instanceof TextDrawable);

        activity.onBackPressed();
        // The dialog is opened again; its second button is the quit button.
        List<Button> buttons = activity.endDialog.getButtons();
        assertEquals(activity.getString(R.string.quit_practice), buttons.get(1).getText().toString());
        buttons.get(1).performClick();
        assertTrue(activity.isFinishing());
        // Quitting neither opens the recap nor saves attempts.
        assertNull(nextStartedActivity(activity));
        assertEquals(0, Attempt.table.getAll().size());
    }

    @Test
    public void aShortPassageWithLineNumbersIsShown() throws Exception {
        // Passage 1 is given line numbers and a one-paragraph body before the set that uses it
        // starts.
        LtgDatabase.getInstance().getWritableDatabase().execSQL("UPDATE passage SET is_line_numbers = ?, body = ? WHERE resource_uri = ?",
                new Object[]{1, "<p>Railways changed that.</p>", "/api/v1/passage/1/"});
        PracticeQuestionsActivity activity = startPractice("/api/v1/questionset/2/");
        // The screen is drawn and half a second passes so the passage's line numbers can be laid
        // out before they are checked.
        drawScreen(activity);
        advance(500);
        View lines = activity.questionContainerViews.get(0).findViewById(R.id.passage1_lines);
        assertEquals(View.VISIBLE, lines.getVisibility());
    }
}
