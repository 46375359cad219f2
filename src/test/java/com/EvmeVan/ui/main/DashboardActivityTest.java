/*
 * Tests the dashboard of a returning, onboarded user. Before each test, the theory of lesson 1 is
 * marked learned, question set 1 is solved, and the app is prepared as for the dashboard before
 * the activity is built. The tests check the top panel, the lesson snake and its practice
 * selector, the topics view, the hamburger menu, and the restart after a language change. Most
 * checks use opened, which clicks a view and returns the class name of the activity it started.
 */
package com.EvmeVan.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.ui.practice.PracticeTestCase;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.view.LtgList;
import com.EvmeVan.ui.leaderboard.LeaderBoardActivity;
import android.support.v7.widget.RecyclerView;
import org.robolectric.shadows.ShadowDialog;
import android.app.AlertDialog;
import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.db.user.User;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProgress;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

public class DashboardActivityTest extends PracticeTestCase {

    private DashboardActivity dashboard;

    /** Starts the dashboard as the splash does for a returning, onboarded user. */
    @Before
    public void openDashboard() throws Exception {
        // Reading the Clues learned, its first set solved
        TheoryLearned.table.add(new TheoryLearned(Lesson.table.getById("/api/v1/lesson/1/")));
        // The learned row is written before the progress recomputes its learned theory.
        TheoryLearned.table.flush();
        UserProgress.getInstance().updateTheoryLearned();
        // Question set 1 solved with four answers, each given the value 30 and all marked correct.
        finishedPractice("/api/v1/questionset/1/", new int[]{30, 30, 30, 30}, new Boolean[]{true, true, true, true});
        User user = User.singleton.get();
        user.is_done_onboarding.set(true);
        user.creation_date.set("2026-12-01T00:00:00");
        User.singleton.save(false);
        // Runs the app's preparation step with true before the dashboard is built, as the method's
        // comment describes.
        LtgApp.getInstance().initBeforeGoDashboard(true);
        dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup().get();
        advance(3000);
    }

    private String opened(int id) {
        return opened(dashboard.findViewById(id));
    }

    private String opened(View view) {
        // Clicks, drains the looper, and fails with "nothing opened" if the click started no
        // activity.
        view.performClick();
        idle();
        Intent next = nextStartedActivity(dashboard);
        assertNotNull("nothing opened", next);
        return next.getComponent().getClassName();
    }

    @Test
    public void theTopPanelShowsProgressAndItsTabsOpenTheirScreens() throws Exception {
        // one of the five sets solved; the verbal and quantitative scores
        assertEquals("20%", ((TextView) dashboard.findViewById(R.id.progress_bar_percentage)).getText().toString());
        assertEquals("170", ((TextView) dashboard.findViewById(R.id.score1)).getText().toString());
        assertEquals("150", ((TextView) dashboard.findViewById(R.id.score2)).getText().toString());
        assertEquals("com.EvmeVan.ui.analytics.AnalyticsActivity", opened(R.id.analytics_button));
        assertEquals("com.EvmeVan.ui.newsfeed.NewsfeedActivity", opened(R.id.news_feed_button));
        assertEquals("com.EvmeVan.ui.test.TestIntroActivity", opened(R.id.test_button));
    }

    /** The snake's lesson button titled so. */
    private View lesson(String title) {
        // Searches every row of the snake and every button in a row, and matches the title
        // exactly; it throws when nothing matches, so a call alone serves as an assertion.
        ViewGroup snake = (ViewGroup) dashboard.findViewById(R.id.lessons_content);
        for (int row = 0; row < snake.getChildCount(); row++)
            for (int i = 0; i < ((ViewGroup) snake.getChildAt(row)).getChildCount(); i++) {
                View lesson = ((ViewGroup) snake.getChildAt(row)).getChildAt(i);
                if (((TextView) lesson.findViewById(R.id.lesson_title)).getText().toString().equals(title))
                    return lesson;
            }
        throw new AssertionError("no lesson " + title);
    }

    @Test
    public void theSnakeMarksTheCurrentLessonWhoseSetOpensPracticeAndTopicsShowPercentages() throws Exception {
        // every lesson stands in the snake, and the whole screen draws
        for (Lesson each : Lesson.table.getAll())
            lesson(each.title.translate());
        drawScreen(dashboard);

        View current = lesson("Reading the Clues");
        assertEquals(dashboard.getResources().getColor(R.color.highlight1),
                ((TextView) current.findViewById(R.id.lesson_title)).getCurrentTextColor());
        current.performClick();
        advance(3000);
        View selector = dashboard.findViewById(R.id.study_practice_selector);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals("Reading the Clues", ((TextView) selector.findViewById(R.id.lesson_title)).getText().toString());
        // The carousel's first child is its pager. Every page titled "Practice 2" is clicked,
        // because the loop does not stop at the first match.
        ViewGroup pager = (ViewGroup) ((ViewGroup) selector.findViewById(R.id.practice_task_carousel)).getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i).findViewById(R.id.title)).getText().toString().equals("Practice 2"))
                pager.getChildAt(i).performClick();
        Intent practice = nextStartedActivity(dashboard);
        assertEquals(PracticeQuestionsActivity.class.getName(), practice.getComponent().getClassName());

        ((View) dashboard.findViewById(R.id.change_dashboard_view_icon).getParent()).performClick();
        advance(1000);
        View topic = ((LtgList) dashboard.findViewById(R.id.topics_list)).getItemHeader(0);
        assertEquals("Text Completion", ((TextView) topic.findViewById(R.id.section_title)).getText().toString());
        assertEquals("50%", ((TextView) topic.findViewById(R.id.section_percentage_text)).getText().toString());
    }

    /** The menu's item at the position, with the whole list laid out. */
    private View menuItem(int position) {
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.option_list);
        // Measuring at exactly 1000 by 10000 and laying out makes every menu row a child, so the
        // child index equals the menu position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        return list.getChildAt(position);
    }

    @Test
    public void theHamburgerMenuOpensEachItemAndThePointsOpenTheLeaderboard() throws Exception {
        // Indexed by menu position. Positions 4 and 5 are null and are skipped by the loop;
        // position 4 is checked below for its dialog.
        String[] screens = {"com.EvmeVan.ui.questionoftheday.QuestionOfTheDayListActivity",
                "com.EvmeVan.ui.tutors.TutorListActivity", "com.EvmeVan.ui.flatpages.ShareUsActivity",
                "com.EvmeVan.ui.flatpages.RateUsActivity", null, null,
                "com.EvmeVan.ui.studyreminders.StudyRemindersActivity", "com.EvmeVan.ui.main.SettingsActivity"};
        // the question of the day's badge counts the unsolved ones
        assertEquals(String.valueOf(QuestionOfTheDay.table.getAvailableQuestions().size()),
                ((TextView) menuItem(0).findViewById(R.id.sub_title)).getText().toString());
        for (int i = 0; i < screens.length; i++)
            if (screens[i] != null)
                assertEquals(screens[i], opened(menuItem(i)));
        // With no bookmarked questions, item 4 opens a dialog instead of a screen.
        menuItem(4).performClick();
        assertEquals(dashboard.getString(R.string.no_bookmark_questions),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("com.EvmeVan.ui.main.ProfileActivity", opened(R.id.profile_layout));
        assertEquals("com.EvmeVan.ui.schools.TopSchoolsActivity", opened(R.id.top_schools_layout));
        assertEquals("com.EvmeVan.ui.recommendationtool.SchoolMatcherStartActivity", opened(R.id.school_matcher_layout));

        dashboard.getActionBar().getCustomView().performClick();
        assertEquals(LeaderBoardActivity.class.getName(), nextStartedActivity(dashboard).getComponent().getClassName());
    }

    @Test
    public void aLanguageChangedInSettingsRestartsTheDashboardInIt() throws Exception {
        // Item 7 opens settings, as the list of screens above records.
        menuItem(7).performClick();
        Intent settingsIntent = nextStartedActivity(dashboard);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        Preference language = ((PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.content)).findPreference("language");
        // The preference listener is called directly with "1", the new value, which must select
        // User.Language.values()[1].
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "1");
        idle();
        assertEquals(User.Language.values()[1], UserInfo.getInstance().getLanguage());
        // The controller's activity is read again after the change and finished, so it sets its
        // result intent.
        SettingsActivity recreated = controller.get();
        recreated.finish();

        // Given the settings result, the dashboard finishes and starts a new DashboardActivity,
        // shown in the new language.
        shadowOf(dashboard).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(recreated).getResultIntent());
        assertTrue(dashboard.isFinishing());
        assertEquals(DashboardActivity.class.getName(), nextStartedActivity(dashboard).getComponent().getClassName());
    }
}
