/*
 * Shows the on-boarding results screen: each content section is listed, a pulsing three-dot
 * "getting results" dialog plays, and then every section's score is animated into its progress bar
 * under a summary title. updateActivity builds the list and starts the timed sequence through
 * showGettingResultsDialogs. After set delays, that method shows the dialog, starts the
 * promoteProgressPoints blinking loop and finally calls showAnalytics. The blinking loop and
 * showAnalytics share the get_results_dialog view: hiding it in showAnalytics is what ends the
 * loop, and the destroyed flag ends it if the activity goes away first. goToNextStep returns stage
 * 2 to the caller.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.analytics.AnalyticsActivity;
import com.EvmeVan.ui.view.LtgProgressBar;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class OnBoardingAnalyticsActivity extends AnalyticsActivity {

    /**
     * Score thresholds are read once from integer resources when the class loads, through the
     * application singleton, so LtgApp must already be set up by then. In showAnalytics a nonzero
     * score below MEDIUM counts as low, and a score below HIGH counts as medium.
     */
    private final static int STRENGTH_SCORE_MEDIUM = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_medium);
    private final static int STRENGTH_SCORE_HIGH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_high);

    private int[] progressPointsColors;
    private int[] progressPointsDarkColors;
    /**
     * Set in onDestroy and checked by promoteProgressPoints, so pending handler callbacks stop
     * reposting themselves once the activity is gone.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start sends the event; a recreation with saved state, such as after
        // rotation, does not send it again.
        if (savedInstanceState == null)
            new AnalyticsEvent("intial Test Analytics").send();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void updateActivity() {
        setContentView(R.layout.activity_onboarding_analytics);

        LinearLayout itemList = (LinearLayout)findViewById(R.id.item_list);
        // Clearing earlier items keeps another call to updateActivity from duplicating the list.
        // Children are added in Section.table.getAll() order, and showAnalytics relies on that
        // order to pair each child with its section by index.
        itemList.removeAllViews();
        for (Section section : Section.table.getAll()) {
            View item = createSectionItem(section, itemList);

            // The score text stays hidden until showAnalytics reveals it together with the
            // animated bar.
            item.findViewById(R.id.section_score_text).setVisibility(View.GONE);
            itemList.addView(item);
        }

        showGettingResultsDialogs();
    }

    @Override
    protected void initTopPanel() { }

    /**
     * Ends this screen with RESULT_OK and a "step" extra of 2 for the caller to read.
     */
    public void goToNextStep(View view) {
        Intent intent = new Intent();
        intent.putExtra("step", 2);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showGettingResultsDialogs() {
        // Bright and darkened colours for the three progress dots. Index i of each array belongs
        // to child i of progress_points, so that layout must not hold more than three children.
        progressPointsColors  = new int[] { getResources().getColor(R.color.sky), getResources().getColor(R.color.highlight2), getResources().getColor(R.color.red) };
        progressPointsDarkColors = new int[] { LtgUtilities.darkenColor(progressPointsColors[0], 0.6f), LtgUtilities.darkenColor(progressPointsColors[1], 0.6f), LtgUtilities.darkenColor(progressPointsColors[2], 0.6f) };

        LinearLayout progressPoints = (LinearLayout)findViewById(R.id.progress_points);
        for (int i=0; i<progressPoints.getChildCount(); i++)
            LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(i), progressPointsDarkColors[i]);

        findViewById(R.id.get_results_dialog).setAlpha(0.8f);

        // Timeline: after 600 ms the dialog is shown and the dots start blinking. 2000 ms after
        // that, about 2.6 s from the start, showAnalytics replaces the dialog with the scores.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LtgUtilities.showView(findViewById(R.id.get_results_dialog));
                promoteProgressPoints(0);

                // show initial analytics in progress bars
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAnalytics();
                    }
                }, 2000);
            }
        }, 600);
    }

    private void showAnalytics() {
        // adjust scrollview height for fixed bottom-panel
        findViewById(R.id.bottom_section).setVisibility(View.VISIBLE);
        // The listener stays registered, so the list's bottom padding follows the height of
        // bottom_section on every later layout pass, and the last items are not covered by it.
        findViewById(R.id.bottom_section).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int spaceHeight = findViewById(R.id.bottom_section).getHeight();
                findViewById(R.id.item_list).setPadding(0, 0, 0, spaceHeight);
            }
        });

        // Hiding the dialog is also what stops the promoteProgressPoints loop on its next tick.
        LtgUtilities.hideView(findViewById(R.id.get_results_dialog));
        ArrayList<Section> sections = Section.table.getAll();
        int numLows = 0, numMediums = 0, numSkippedQuestions = 0;
        for (int i=0; i<sections.size(); i++) {
            View sectionItem = ((LinearLayout)findViewById(R.id.item_list)).getChildAt(i);
            sectionItem.findViewById(R.id.section_score_text).setVisibility(View.VISIBLE);
            Section section = sections.get(i);
            Integer sectionScore = getUserProgress().getScore(section);

            ((LtgProgressBar)sectionItem.findViewById(R.id.section_score_progressbar)).setProgress(sectionScore, 1200);

            // A score of 0 is never counted as low; it falls through to the medium test and counts
            // as medium when HIGH is above zero. Scores at or above HIGH are counted in neither
            // total.
            if (sectionScore != 0 && sectionScore < STRENGTH_SCORE_MEDIUM)
                numLows++;
            else
            if (sectionScore < STRENGTH_SCORE_HIGH)
                numMediums++;

            numSkippedQuestions += getUserProgress().getNumSkipped(section);
        }

        String title;
        if (getResources().getBoolean(R.bool.ltg_property_score_categories)) {
            title = getString(R.string.onboarding_analytics_text2);
        }
        else {
            int desiredScore = User.singleton.get().target_test_score.getValue();
            String userName = User.singleton.get().first_name.getValue();

            // Total number of initial-test questions. When the skipped count summed over all
            // sections equals it, the user skipped the whole test.
            int numTestQuestions = Question.table.getIds().getBy(Question.table.getFields().source_type, Question.SourceType.InitialTest.ordinal()).size();
            String[] titles = getResources().getStringArray(R.array.onboarding_analytics_titles);
            // The first matching case wins, so skipped questions outrank every score case; for
            // example, one skipped answer gives titles[1] even if every section scored high.
            // titles[0] and [1] take only the desired score, [2] and [3] the first name and the
            // score, and [4] and [5] only the name.
            if (numSkippedQuestions == numTestQuestions)
                title = String.format(titles[0], desiredScore);
            else
            if (numSkippedQuestions > 0)
                title = String.format(titles[1], desiredScore);
            else
            if (numLows == sections.size())
                title = String.format(titles[2], userName, desiredScore);
            else
            if (numLows > 0)
                title = String.format(titles[3], userName, desiredScore);
            else
            if (numMediums == sections.size())
                title = String.format(titles[4], userName);
            else
                title = String.format(titles[5], userName);
        }

        ((TextView)findViewById(R.id.onboarding_analytics_text)).setText(title);
    }

    /**
     * Each call is one tick of the dot loop. At 0 ms with pointIndex 0, the first dot lights; at
     * 150 ms it darkens and dot 1 lights; at 300 ms dot 2 lights; at 450 ms dot 2 darkens; and at
     * 750 ms the cycle restarts at 0.
     */
    private void promoteProgressPoints(final int pointIndex) {
        // This stops the blinking loop once the results dialog is hidden or the activity is
        // destroyed. Without it the handlers would keep reposting themselves.
        if (destroyed || findViewById(R.id.get_results_dialog).getVisibility() != View.VISIBLE) return;

        final LinearLayout progressPoints = (LinearLayout)findViewById(R.id.progress_points);

        // darken prev point and light current point
        if (pointIndex > 0)
            LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(pointIndex - 1), progressPointsDarkColors[pointIndex - 1]);
        LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(pointIndex), progressPointsColors[pointIndex]);

        // move to next point, or darken the last one and start over
        if (pointIndex < 2)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    promoteProgressPoints(pointIndex + 1);
                }
            }, 150);
        else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LtgUtilities.changeShapeBackgroundColor(progressPoints.getChildAt(pointIndex), progressPointsDarkColors[pointIndex]);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            promoteProgressPoints(0);
                        }
                    }, 300);
                }
            }, 150);
    }
}
