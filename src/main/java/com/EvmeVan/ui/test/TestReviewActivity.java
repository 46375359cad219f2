/*
 * Test-mode review screen built on the practice review. It shows a "current / total" question
 * counter in the action bar and, in a status bar, whether the current question was answered
 * correctly, incorrectly or not at all. It also enables or dims the left and right arrow buttons
 * at the ends of the question list. The counter updates only after the options menu exists, and
 * the arrows move the question pager one page.
 */
package com.EvmeVan.ui.test;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.ui.practice.PracticeReviewActivity;
import com.EvmeVan.ui.view.LtgViewPager;

public class TestReviewActivity extends PracticeReviewActivity {
	/**
	 * Kept from onCreateOptionsMenu so updateQuestionIndicator can retitle the counter item; null
	 * until the menu is created.
	 */
	private Menu actionBarMenu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		actionBarMenu = menu;
		MenuItem indicator = menu.findItem(R.id.question_indicator);
		indicator.setVisible(true);

		// Fills the counter and status right away for the first question; -1 marks that there is
		// no previous question.
		updateQuestionIndicator(0, -1);
		return true;
	};

	/**
	 * Swaps the practice progress view for the debrief status bar.
	 */
	@Override
	protected void initQuestionIndicator() {
		findViewById(R.id.questions_progress).setVisibility(View.GONE);
		findViewById(R.id.questions_debrief_status_bar).setVisibility(View.VISIBLE);
	}

	@Override
	protected void updateQuestionIndicator(int questionIndex, int prevQuestionIndex) {
		if (actionBarMenu != null) {
			// Shows a 1-based position, e.g. index 2 of 10 questions becomes "3 / 10".
			int questionIndexToShow = questionIndex + 1;
			MenuItem indicator = actionBarMenu.findItem(R.id.question_indicator);
			indicator.setTitle(questionIndexToShow + " / " + questionViews.size());
		}

		TextView questionDebriefStatus = (TextView) findViewById(R.id.question_debrief_status);

		// Unanswered attempts show the not-answered text whatever is_correct holds; correctness is
		// checked only for answered ones.
		if (attempts.get(questionIndex).is_answered.getValue()) {
			if (attempts.get(questionIndex).is_correct.getValue()) {
				questionDebriefStatus.setText(getResources().getString(R.string.correct_answer));
				questionDebriefStatus.setTextColor(getResources().getColor(R.color.green_light));
			} else {
				questionDebriefStatus.setText(getResources().getString(R.string.incorrect_answer));
				questionDebriefStatus.setTextColor(getResources().getColor(R.color.red));
			}
		} else {
			questionDebriefStatus.setText(getResources().getString(R.string.not_answered));
			questionDebriefStatus.setTextColor(getResources().getColor(R.color.lighter_gray));
		}

		// Left arrow is disabled on the first question and right arrow on the last, so with one
		// attempt both are dimmed.
		setArrowButtonEnable(R.id.questionArrowLeft, questionIndex > 0);
		setArrowButtonEnable(R.id.questionArrowRight, questionIndex < attempts.size() - 1);
	}

    /**
     * Takes a View so it matches a click-handler signature; it only moves the pager when a
     * previous question exists.
     */
    public void goToLeftQuestion(View v) {
        if (questionIndex > 0){
            ((LtgViewPager) findViewById(R.id.practice_questions_pager)).setCurrentItem(questionIndex - 1);
        }
    }

    public void goToRightQuestion(View v) {
        if (questionIndex < attempts.size() -1){
            ((LtgViewPager) findViewById(R.id.practice_questions_pager)).setCurrentItem(questionIndex + 1);
        }
    }

	/**
	 * Disabled buttons are also faded to 20% opacity so their state is visible, and restored to
	 * full opacity when enabled.
	 */
	private void setArrowButtonEnable(int buttonId, boolean isEnable) {
		ImageButton button = (ImageButton) findViewById(buttonId);
		button.setEnabled(isEnable);

		if (isEnable) {
			button.setAlpha(1.0f);
		} else {
			button.setAlpha(0.2f);
		}
	}
}
