/*
 * Runs a three-stage questionnaire in which each stage is a non-swipeable pager of question
 * fragments, built from question-id arrays in resources. Pressing next confirms the current
 * fragment, moves stageIndex and questionIndex with updateIndexes, and setNextQuestion redraws the
 * pager, progress bars, quit dialog and info popup. In redo mode, entered when both stored
 * position keys are set, the activity resumes at the stored position, steps one question at a
 * time, saves each new position and awards no points. Once no question is left, it stores position
 * 0/0, flushes user data, shows a loader and opens the results activity after three seconds.
 */
package com.EvmeVan.ui.recommendationtool;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.ui.view.LoaderDialog;
import com.EvmeVan.ui.view.LtgProgressBar;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.SelectorDialog;

import java.util.ArrayList;

public class SchoolMatcherQuestionsActivity extends PointsActivity {
	/**
	 * Must match the three pagers, backgrounds, progress bars, titles and section arrays, which
	 * are all indexed by stageIndex.
	 */
	private final static int NUM_STAGES = 3;

	/**
	 * Current position; stageIndex equal to NUM_STAGES means the walk has passed the last stage.
	 */
	protected int stageIndex = 0;
	protected int questionIndex = 0;
	protected LtgProgressBar[] progressBars;
	protected View[] backgrounds;
	protected TextView[] stageTitles;
	protected LtgViewPager[] viewPagers;
	/**
	 * One fragment array per stage, added in stage order so that list index equals stage index;
	 * the pager adapters read it by that index.
	 */
	protected ArrayList<SchoolMatcherQuestionFragment[]> questionsFragments = new ArrayList<SchoolMatcherQuestionFragment[]>();

	/**
	 * True when revisiting questions: no points are given and the position is saved to local
	 * storage on each move.
	 */
	boolean isRedone = false;
	/**
	 * Cleared while any pager scrolls or a stage transition runs, so taps on next are ignored
	 * until the pager is idle.
	 */
	private boolean canGoNext = true;

	/**
	 * Rebuilt by initQuestionQuitDialog every time setNextQuestion lands on a question.
	 */
	private SchoolMatcherQuitDialog schoolMatcherQuitDialog;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;

		// The home button opens the quit dialog instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			showQuitDialog();
			retVal = true;
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_matcher_questions);

		getActionBar().setTitle(getResources().getString(R.string.quit));

		viewPagers = new LtgViewPager[] { (LtgViewPager) findViewById(R.id.school_matcher_stage1), (LtgViewPager) findViewById(R.id.school_matcher_stage2),
				(LtgViewPager) findViewById(R.id.school_matcher_stage3) };

		backgrounds = new View[] { (View) findViewById(R.id.rec_tool_background1), (View) findViewById(R.id.rec_tool_background2), (View) findViewById(R.id.rec_tool_background3) };

		progressBars = new LtgProgressBar[] { (LtgProgressBar) findViewById(R.id.stage1_progressbar), (LtgProgressBar) findViewById(R.id.stage2_progressbar),
				(LtgProgressBar) findViewById(R.id.stage3_progressbar) };

		stageTitles = new TextView[] { (TextView) findViewById(R.id.stage1_title), (TextView) findViewById(R.id.stage2_title), (TextView) findViewById(R.id.stage3_title) };

		initQuestionsFragments();

		// -1 means the key was never stored; both keys must be set for the activity to resume in
		// redo mode.
		int lastStageIndex = getLocalStorage().getInteger("school_matcher_redone_questions_last_stage", -1);
		int lastQuestionIndex = getLocalStorage().getInteger("school_matcher_redone_questions_last_question", -1);

		isRedone = lastStageIndex != -1 && lastQuestionIndex != -1;
		if (isRedone) {
			stageIndex = lastStageIndex;
			questionIndex = lastQuestionIndex;
		}

		// A false result means no question could be shown, either because every question is
		// already finished on a first pass or because the stored stage is past the last one
		// (updateIndexes can store 3). Both cases restart in redo mode at the first question.
		if (!setNextQuestion(false)) {
			isRedone = true;
			getLocalStorage().set("school_matcher_redone_questions_last_stage", 0);
			getLocalStorage().set("school_matcher_redone_questions_last_question", 0);

			stageIndex = 0;
			questionIndex = 0;

			setNextQuestion(false);
		}
	}

	protected void initQuestionsFragments() {
		// The map is static, so it is cleared before this instance builds its own fragments.
		SchoolMatcherQuestionFragment.userExtraInfoMap.clear();

		// Each array lists question ids in display order; createQuestions turns each id into a
		// fragment.
		int[] section1Questions = getResources().getIntArray(R.array.property_school_matcher_section1_questions);
		int[] section2Questions = getResources().getIntArray(R.array.property_school_matcher_section2_questions);
		int[] section3Questions = getResources().getIntArray(R.array.property_school_matcher_section3_questions);

		SchoolMatcherQuestionFragment[] schoolMatcherSection1QuestionFragments = new SchoolMatcherQuestionFragment[section1Questions.length];
		SchoolMatcherQuestionFragment[] schoolMatcherSection2QuestionFragments = new SchoolMatcherQuestionFragment[section2Questions.length];
		SchoolMatcherQuestionFragment[] schoolMatcherSection3QuestionFragments = new SchoolMatcherQuestionFragment[section3Questions.length];

		int i;

		for (i = 0; i < section1Questions.length; i++)
			schoolMatcherSection1QuestionFragments[i] = createQuestions(section1Questions[i]);

		questionsFragments.add(schoolMatcherSection1QuestionFragments);

		for (i = 0; i < section2Questions.length; i++)
			schoolMatcherSection2QuestionFragments[i] = createQuestions(section2Questions[i]);

		questionsFragments.add(schoolMatcherSection2QuestionFragments);

		for (i = 0; i < section3Questions.length; i++)
			schoolMatcherSection3QuestionFragments[i] = createQuestions(section3Questions[i]);

		questionsFragments.add(schoolMatcherSection3QuestionFragments);

		// Runs after all three arrays are in the list, because each adapter looks up its stage's
		// array by index.
		for (i = 0; i < NUM_STAGES; i++) {
			initQuestionsPager(i);
			progressBars[i].setProgressColor(getResources().getColor(R.color.highlight1));
		}
	}

	private void initQuestionsPager(final int stageIndex) {
		// Paging is disabled, so pages change only through setCurrentItem in setNextQuestion.
		viewPagers[stageIndex].setScrollDuration(600);
		viewPagers[stageIndex].setPagingEnabled(false);
		viewPagers[stageIndex].setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public SchoolMatcherQuestionFragment getItem(int position) {
				// Returns the prebuilt fragment rather than creating a new one, so each page is
				// always the same fragment object.
				return questionsFragments.get(stageIndex)[position];
			}

			@Override
			public int getCount() {
				return questionsFragments.get(stageIndex).length;
			}
		});

		viewPagers[stageIndex].addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Blocks goNextQuestion while the pager is dragging or settling.
				canGoNext = state == ViewPager.SCROLL_STATE_IDLE;
			}
		});
	}

	public void goNextQuestion(View view) {
		if (canGoNext) {
			// The current fragment confirms and sends its events before the indexes move on.
			questionsFragments.get(stageIndex)[questionIndex].confirm();
			questionsFragments.get(stageIndex)[questionIndex].sendEvents();

			if (!isRedone) {
				questionsFragments.get(stageIndex)[questionIndex].addPoints();
				updateUserPoints(true, false);

				// After the very first question of a first pass, the user's info level is raised
				// to Premium and saved.
				if ((stageIndex == 0) && (questionIndex == 0)) {
					User.singleton.get().info_level.set(User.InfoLevel.Premium.ordinal());
					User.singleton.save();
				}
			}

			// False means updateIndexes walked past the last stage, so the questionnaire is done.
			if (!setNextQuestion(true)) {
				// Storing 0/0 makes the next launch open in redo mode at the first question.
				getLocalStorage().set("school_matcher_redone_questions_last_stage", 0);
				getLocalStorage().set("school_matcher_redone_questions_last_question", 0);

				new AnalyticsEvent("School Matcher").set("Done", "Done").send();

				// User data is flushed and profile progress updated before the results screen
				// reads them.
				User.singleton.getTable().flush();
				UserExtraInfo.table.flush();
				UserProfileProgress.getInstance().update();

				showFinishScreen();
			}
		}
	}

	/**
	 * On a first pass, skips every finished question and stops at the first unfinished one. In
	 * redo mode, only the current question is skipped, and only if finished. For example, with
	 * stage 0 holding three questions and the position at 0/2 finished, the loop moves to stage 1
	 * question 0, storing stage 1 and then question 0. If the current question is unfinished, the
	 * position stays where it is.
	 */
	private void updateIndexes() {
		boolean toGetNext = true;
		while (stageIndex < NUM_STAGES) {
			SchoolMatcherQuestionFragment[] stageQuestions = questionsFragments.get(stageIndex);
			for (; questionIndex < stageQuestions.length; ++questionIndex) {
				if (toGetNext && stageQuestions[questionIndex].isFinished()) {
					if (isRedone)
						toGetNext = false;
					continue;
				}
				if (isRedone)
					getLocalStorage().set("school_matcher_redone_questions_last_question", questionIndex);
				return;
			}
			// In redo mode the new stage is stored even when it equals NUM_STAGES; onCreate treats
			// that stored value as a finished run.
			stageIndex++;
			questionIndex = 0;
			if (isRedone)
				getLocalStorage().set("school_matcher_redone_questions_last_stage", stageIndex);
		}
	}

	/**
	 * Returns true when the position lands on a question. When called without animation in redo
	 * mode, it keeps the current indexes, which is how onCreate resumes at the stored spot.
	 */
	private boolean setNextQuestion(boolean withAnimation) {
		boolean retVal = false;
		final int prevStageIndex = stageIndex;

		if (!isRedone || withAnimation)
			updateIndexes();

		if (stageIndex < NUM_STAGES) {
			int duration = (withAnimation ? 300 : 0);

			// On a first pass, the next button is hidden and disabled each time a new question is
			// shown.
			if (!isRedone) {
				LtgUtilities.hideToBottom(findViewById(R.id.next_button), duration);
				findViewById(R.id.next_button).setEnabled(false);
			}

			// On the last question of the third stage, the next button is relabelled as done.
			if ((stageIndex == 2) && (questionIndex == questionsFragments.get(stageIndex).length - 1))
				((TextView) findViewById(R.id.next_button)).setText(getString(R.string.school_matcher_button_done));

			viewPagers[stageIndex].setVisibility(View.VISIBLE);
			backgrounds[stageIndex].setVisibility(View.VISIBLE);

			// On an animated stage change, the container scales 1.0 to 0.7 to 1.0 over 500 + 500
			// ms, while pagers, backgrounds and title colors switch over 1000 ms. Next stays
			// blocked until the pager switch calls back.
			if ((prevStageIndex < stageIndex) && withAnimation) {
				canGoNext = false;

				final int directionAnimationDuration = 1000;

				View container = findViewById(R.id.school_matcher_stages_container);

				LtgUtilities.scaleView(container, new float[] { 1.0f, 0.7f, 1.0f }, new int[] { 500, 500 }, container.getWidth() / 2, container.getHeight() / 2);
				LtgUtilities.switchViews(viewPagers[prevStageIndex], viewPagers[stageIndex], directionAnimationDuration, new LtgUtilities.LtgCallback() {
					@Override
					public void done() {
						viewPagers[prevStageIndex].setVisibility(View.GONE);
						canGoNext = true;
					}
				});

				LtgUtilities.switchViews(backgrounds[prevStageIndex], backgrounds[stageIndex], directionAnimationDuration, new LtgUtilities.LtgCallback() {
					@Override
					public void done() {
						backgrounds[prevStageIndex].setVisibility(View.GONE);
					}
				});

				LtgUtilities.changeTextColor(stageTitles[stageIndex], getResources().getColor(R.color.white_opacity), getResources().getColor(R.color.highlight1),
						directionAnimationDuration);
				LtgUtilities.changeTextColor(stageTitles[prevStageIndex], getResources().getColor(R.color.highlight1), getResources().getColor(R.color.white_opacity),
						directionAnimationDuration);
			} else {
				// Without a stage change, the current stage is simply shown fully opaque and
				// highlighted.
				stageTitles[stageIndex].setTextColor(getResources().getColor(R.color.highlight1));
				viewPagers[stageIndex].setAlpha(1);
				backgrounds[stageIndex].setAlpha(1);
			}

			viewPagers[stageIndex].setCurrentItem(questionIndex);

			// Every earlier stage is shown as complete.
			for (int i = 0; i < stageIndex; i++)
				progressBars[i].setProgress(100);

			// Integer percentage, counting the current question as reached; for example, index 1
			// of 4 questions gives (2*100)/4 = 50, and the last question gives 100.
			int progress = ((questionIndex + 1) * 100) / questionsFragments.get(stageIndex).length;
			progressBars[stageIndex].setProgress(progress, duration);

			// Both are rebuilt so they refer to the question now shown.
			initQuestionQuitDialog();
			initQuestionInfoPopup();

			retVal = true;
		}

		return retVal;
	}

	/**
	 * Hides the question UI and disables next before the loader appears. The loader is shown from
	 * a posted runnable, and three seconds later the results activity starts and this one
	 * finishes.
	 */
	protected void showFinishScreen() {
		// Hide All views
		LtgUtilities.hideView(findViewById(R.id.school_matcher_progress));
		LtgUtilities.hideView(findViewById(R.id.why_this_question_button));
		LtgUtilities.hideToBottom(findViewById(R.id.next_button));
		LtgUtilities.hideView(findViewById(R.id.school_matcher_stages_container));
		LtgUtilities.hideView(backgrounds[backgrounds.length - 1]);

		findViewById(R.id.next_button).setEnabled(false);

		getActionBar().hide();

		// Show loader and wait as the data sorted
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				LoaderDialog.newInstance(getString(R.string.sorting_results), getString(R.string.school_matcher_finish)).show(getSupportFragmentManager(), "sorting loader");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(SchoolMatcherQuestionsActivity.this, SchoolMatcherResultActivity.class);
						startActivity(intent);

						finish();
					}
				}, 3000);
			}
		});
	}

	/**
	 * Counts questions with a second part twice. totalQuestionIndex is the weight of all questions
	 * before the current one. With a total weight of 8 and 6 before, the checks are 6 == 7 (no),
	 * then 6 > 8*3/4-1 = 5 (yes), so title 3 is chosen. Early questions and redo mode keep the
	 * untitled dialog.
	 */
	protected void initQuestionQuitDialog() {
		int totalQuestionIndex = 0;
		int totalQuestionCount = 0;

		for (int i = 0; i < NUM_STAGES; i++)
			for (int j = 0; j < questionsFragments.get(i).length; j++) {
				int questionWeight = questionsFragments.get(i)[j].isHaveSecondPart() ? 2 : 1;

				if ((stageIndex > i) || ((stageIndex == i) && (questionIndex > j)))
					totalQuestionIndex += questionWeight;

				totalQuestionCount += questionWeight;
			}

		// Uses the question that is current when it is built, not when it runs.
		final SchoolMatcherQuestionFragment quitFragment = questionsFragments.get(stageIndex)[questionIndex];
		Runnable quitCallback = new Runnable() {
			@Override
			public void run() {
				quitFragment.sendQuitEvents();
			}
		};

		// Default dialog with a null title; on a first pass, a titled dialog replaces it once more
		// than half of the weight is behind the user.
		schoolMatcherQuitDialog = new SchoolMatcherQuitDialog(null, quitCallback);

		if (!isRedone) {
			if (totalQuestionIndex == totalQuestionCount - 1)
				schoolMatcherQuitDialog = new SchoolMatcherQuitDialog(getString(R.string.dialog_quit_title_4), quitCallback);
			else if (totalQuestionIndex > ((totalQuestionCount * 3) / 4) - 1)
				schoolMatcherQuitDialog = new SchoolMatcherQuitDialog(getString(R.string.dialog_quit_title_3), quitCallback);
			else if (totalQuestionIndex > (totalQuestionCount / 2) - 1)
				schoolMatcherQuitDialog = new SchoolMatcherQuitDialog(getString(R.string.dialog_quit_title_2), quitCallback);
		}
	}

	/**
	 * If the current fragment gives info text, the why button opens a full-width popup with that
	 * text centered in a 150-unit-tall view. Each call builds a new popup and replaces the
	 * button's click listener. Without text, the button is made invisible but keeps its layout
	 * space.
	 */
	protected void initQuestionInfoPopup() {
		String questionInfo = questionsFragments.get(stageIndex)[questionIndex].getQuestionInfoText();
		final View whyButtonView = findViewById(R.id.why_this_question_button);
		if (questionInfo != null) {
			whyButtonView.setVisibility(View.VISIBLE);

			final SelectorDialog infoDialog = new SelectorDialog(this) {

				@Override
				protected int getWidthParams() {
					return ViewGroup.LayoutParams.MATCH_PARENT;
				}
			};

			TextView textView = new TextView(this);
			int height = LtgUtilities.convertToPixels(150);
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			textView.setText(questionInfo);
			textView.setGravity(Gravity.CENTER);
			ViewGroup viewGroup = (ViewGroup) infoDialog.getPopupWindow().getContentView();
			viewGroup.addView(textView);
			int paddingHorizontal = LtgUtilities.convertToPixels(20);
			viewGroup.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);

			whyButtonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					infoDialog.show(whyButtonView, 0);
				}
			});
		} else {
			whyButtonView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back dismisses the quit dialog if it is showing, and opens it otherwise.
		if (schoolMatcherQuitDialog != null && schoolMatcherQuitDialog.getDialog() != null && schoolMatcherQuitDialog.getDialog().isShowing())
			schoolMatcherQuitDialog.getDialog().dismiss();
		else
			showQuitDialog();
	}

	private void showQuitDialog() {
		schoolMatcherQuitDialog.show(getFragmentManager(), "schoo matcher quit dialog");
	}

	/**
	 * Maps question ids 1 to 22 to their fragment classes; any other id leaves a null entry in the
	 * stage array.
	 */
	private SchoolMatcherQuestionFragment createQuestions(int questionId) {
		SchoolMatcherQuestionFragment retVal = null;

		switch (questionId) {
		case 1:
			retVal = new SchoolMatcherQ1Fragment();
			break;

		case 2:
			retVal = new SchoolMatcherQ2Fragment();
			break;

		case 3:
			retVal = new SchoolMatcherQ3Fragment();
			break;

		case 4:
			retVal = new SchoolMatcherQ4Fragment();
			break;

		case 5:
			retVal = new SchoolMatcherQ5Fragment();
			break;

		case 6:
			retVal = new SchoolMatcherQ6Fragment();
			break;

		case 7:
			retVal = new SchoolMatcherQ7Fragment();
			break;

		case 8:
			retVal = new SchoolMatcherQ8Fragment();
			break;

		case 9:
			retVal = new SchoolMatcherQ9Fragment();
			break;

		case 10:
			retVal = new SchoolMatcherQ10Fragment();
			break;

		case 11:
			retVal = new SchoolMatcherQ11Fragment();
			break;

		case 12:
			retVal = new SchoolMatcherQ12Fragment();
			break;

		case 13:
			retVal = new SchoolMatcherQ13Fragment();
			break;

		case 14:
			retVal = new SchoolMatcherQ14Fragment();
			break;

		case 15:
			retVal = new SchoolMatcherQ15Fragment();
			break;

		case 16:
			retVal = new SchoolMatcherQ16Fragment();
			break;

		case 17:
			retVal = new SchoolMatcherQ17Fragment();
			break;

		case 18:
			retVal = new SchoolMatcherQ18Fragment();
			break;

		case 19:
			retVal = new SchoolMatcherQ19Fragment();
			break;

		case 20:
			retVal = new SchoolMatcherQ20Fragment();
			break;

		case 21:
			retVal = new SchoolMatcherQ21Fragment();
			break;

		case 22:
			retVal = new SchoolMatcherQ22Fragment();
			break;
		}

		return retVal;
	}
}
