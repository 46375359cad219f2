/*
 * Seeds two finished standard tests straight into the attempt table and checks the history screen
 * built from them. finishedTest writes one unanswered attempt per question, with the fields a
 * finished test stores, all sharing a session UUID and dated as given. The history must show one
 * row per session, oldest first. Each row is titled by category when all its questions share one
 * and "All" otherwise, and shows its attempt count. Tapping a row must start the recap for that
 * session.
 */
package com.EvmeVan.ui.test;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.practice.PracticeTestCase;
import com.EvmeVan.util.LtgUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TestHistoryActivityTest extends PracticeTestCase {

    /** A finished, unanswered standard test of the questions, taken at the date. */
    private static String finishedTest(List<Question> questions, Date date) {
        String sessionUuid = UUID.randomUUID().toString();
        ArrayList<Attempt> attempts = new ArrayList<>();
        for (Question question : questions) {
            Attempt attempt = new Attempt(question);
            attempt.source_session_uuid.set(sessionUuid);
            attempt.source_type.set(Attempt.AttemptSourceType.StandardTest.ordinal());
            // Same derivation as the test screen uses: hyphens dropped, first 30 characters kept.
            attempt.source_uuid.set(sessionUuid.replace("-", "").substring(0, 30));
            attempt.client_creation_date.set(LtgUtilities.getUtcDate(date));
            attempt.is_not_sure.set(false);
            attempt.duration.set(0);
            attempt.is_answered.set(false);
            attempt.is_correct.set(false);
            attempts.add(attempt);
        }
        // Stores the session's attempts in one call once all are built.
        Attempt.table.addAll(attempts);
        return sessionUuid;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pastTestsAreListedOnePerSessionAndARowOpensItsRecap() throws Exception {
        List<Question> questions = Question.table.getBy(Question.table.getFields().source_type,
                Question.SourceType.StandardTest.ordinal());
        Question first = questions.get(0);
        Question sameCategory = null, otherCategory = null;
        // Keeps the last question seen in the first question's category and the last in any other.
        // The content must hold at least one of each for both tests to be built.
        for (Question question : questions) {
            if (question == first) continue;
            String category = question.section.get().category.getId().toString();
            if (category.equals(first.section.get().category.getId().toString())) sameCategory = question;
            else otherCategory = question;
        }
        // Forty days back (86400000 ms per day) and spread over two categories, so its row is
        // expected to read "All".
        finishedTest(Arrays.asList(first, otherCategory), new Date(System.currentTimeMillis() - 86400000L * 40));
        // Today, all in the first question's category. The first question appears twice and is
        // counted twice, giving 3 questions.
        String today = finishedTest(Arrays.asList(first, sameCategory, first), new Date());

        TestHistoryActivity history = Robolectric.buildActivity(TestHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestHistoryActivity.class)).setup().get();
        idle();
        assertEquals("2 tests taken", ((TextView) history.findViewById(R.id.header_title)).getText().toString());
        ListView list = history.findViewById(R.id.test_history_list);
        assertEquals(2, list.getCount());
        // Rows run oldest first, so position 0 is the 40-day-old test.
        View olderRow = list.getAdapter().getView(0, null, list);
        assertEquals("All", text(olderRow, R.id.title));
        assertEquals("2 questions", text(olderRow, R.id.test_num_questions));
        View todayRow = list.getAdapter().getView(1, null, list);
        assertEquals(first.section.get().category.get().title.getValue(), text(todayRow, R.id.title));
        assertEquals("3 questions", text(todayRow, R.id.test_num_questions));

        // Position 1 is today's row, and the recap intent must carry its session UUID.
        list.performItemClick(todayRow, 1, 0);
        Intent recapIntent = nextStartedActivity(history);
        assertEquals(TestRecapActivity.class.getName(), recapIntent.getComponent().getClassName());
        assertEquals(today, recapIntent.getStringExtra(TestRecapActivity.EXTRA_SESSION_UUID));
        TestRecapActivity recap = Robolectric.buildActivity(TestRecapActivity.class, recapIntent).setup().get();
        idle();
        // None of the seeded attempts is correct, hence 0 of 3.
        assertEquals("0/3", ((TextView) recap.findViewById(R.id.points_num_correct)).getText().toString());
    }
}
