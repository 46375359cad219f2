/*
 * Runs a practice session over bookmarked questions on top of the base practice screen.
 * loadQuestions maps every BookmarkedQuestion row to its question id and fetches those questions.
 * createAttempts lets the base build the attempts, then tags each one with its question set, its
 * lesson and a bookmarked-question source. No start events are sent, and the action bar shows a
 * one-based question counter instead of points.
 */
package com.EvmeVan.ui.bookmarkedquestions;

import android.content.Intent;
import android.view.Menu;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.ui.practice.PracticeProgressBar;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;

import java.util.ArrayList;

public class BookmarkedQuestionsActivity extends PracticeQuestionsActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.question_indicator).setVisible(true);

        // Fills in the counter as soon as the menu exists, showing the first question and passing
        // -1 as the previous index.
        updateQuestionIndicator(0,-1);

        return true;
    }

    @Override
    protected void sendStartEvents() {
    }

    @Override
    protected ArrayList<Question> loadQuestions() {
        ArrayList<BookmarkedQuestion> bookmarkedQuestions = BookmarkedQuestion.table.getAll();
        String[] questionIds = new String[bookmarkedQuestions.size()];

        for (int i = 0; i < questionIds.length; ++i) {
            questionIds[i] = bookmarkedQuestions.get(i).question.getId().toString();
        }

        return Question.table.getByIds(questionIds);
    }

    @Override
    protected void createAttempts(ArrayList<Question> questions){
        super.createAttempts(questions);

        // link each attempt to its question set and lesson, and mark it as a bookmarked question attempt
        for (Attempt attempt : attempts) {

            QuestionSet questionSet = attempt.question.get().question_set.get();
            // A question without a question set leaves the attempt's set and lesson as the base
            // left them.
            if (questionSet != null) {
                attempt.question_set.setElement(questionSet);
                attempt.lesson.setId(questionSet.lesson.getId());
            }

            // The enum ordinal is stored, so reordering the AttemptSourceType values would change
            // what is saved.
            attempt.source_type.set(Attempt.AttemptSourceType.BookmarkedQuestion.ordinal());
            // Dashes are removed from the session uuid and the first 30 characters are kept; a
            // 36-character uuid string loses its four dashes to become 32 characters, then is cut
            // to 30.
            attempt.source_uuid.set(attempt.source_session_uuid.getValue().replace("-","").substring(0, 30));
        }
    }

    @Override
    protected void goToNextPage() {
        Intent intent = new Intent(this, BookmarkedQuestionsRecapActivity.class);
        intent.putExtra("extra_session_uuid", attempts.get(0).source_session_uuid.getValue());

        startActivity(intent);
        finish();
    }

    @Override
    protected void initQuestionIndicator() {
        super.initQuestionIndicator();

        // hide points on the progress bar
        PracticeProgressBar timeProgressBar = (PracticeProgressBar) findViewById(R.id.questions_progress);
        timeProgressBar.showPoints(false);
    }

    @Override
    protected void updateQuestionIndicator(int questionIndex, int prevQuestionIndex) {
        super.updateQuestionIndicator(questionIndex, prevQuestionIndex);

        if (actionBarMenu != null) {

            // The zero-based index becomes one-based: index 2 of 5 questions shows "3 / 5".
            int questionIndexToShow = questionIndex + 1;

            actionBarMenu.findItem(R.id.question_indicator)
                    .setTitle( questionIndexToShow + " / " + questionViews.size());
        }
    }
}
