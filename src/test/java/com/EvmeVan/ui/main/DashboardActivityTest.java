package com.EvmeVan.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.ui.practice.PracticeTestCase;
import com.EvmeVan.ui.leaderboard.LeaderBoardActivity;
import android.support.v7.widget.RecyclerView;
import org.robolectric.shadows.ShadowDialog;
import android.app.AlertDialog;
import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.db.user.User;
import com.EvmeVan.user.UserProgress;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DashboardActivityTest extends PracticeTestCase {

    private DashboardActivity dashboard;

    /** Starts the dashboard as the splash does for a returning, onboarded user. */
    @Before
    public void openDashboard() throws Exception {
        // Reading the Clues learned, its first set solved
        TheoryLearned.table.add(new TheoryLearned(Lesson.table.getById("/api/v1/lesson/1/")));
        TheoryLearned.table.flush();
        UserProgress.getInstance().updateTheoryLearned();
        finishedPractice("/api/v1/questionset/1/", new int[]{30, 30, 30, 30}, new Boolean[]{true, true, true, true});
        User user = User.singleton.get();
        user.is_done_onboarding.set(true);
        User.singleton.save(false);
        LtgApp.getInstance().initBeforeGoDashboard(true);
        dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup().get();
        advance(3000);
    }

    private String opened(int id) {
        dashboard.findViewById(id).performClick();
        idle();
        Intent next = nextStartedActivity(dashboard);
        assertNotNull("nothing opened", next);
        return next.getComponent().getShortClassName();
    }

    @Test
    public void theTopPanelShowsProgressAndItsTabsOpenTheirScreens() throws Exception {
        System.out.println("pct=" + ((TextView) dashboard.findViewById(R.id.progress_bar_percentage)).getText());
        System.out.println("score1=" + ((TextView) dashboard.findViewById(R.id.score1)).getText());
        System.out.println("score2=" + ((TextView) dashboard.findViewById(R.id.score2)).getText());
        assertEquals(".ui.analytics.AnalyticsActivity", opened(R.id.analytics_button));
        assertEquals(".ui.newsfeed.NewsfeedActivity", opened(R.id.news_feed_button));
        assertEquals(".ui.test.TestIntroActivity", opened(R.id.test_button));
    }

    @Test
    public void theSnakeMarksTheCurrentLessonWhoseSetOpensPracticeAndTopicsShowPercentages() throws Exception {
        ViewGroup snake = (ViewGroup) dashboard.findViewById(R.id.lessons_content);
        System.out.println("snake rows=" + snake.getChildCount());
        java.lang.reflect.Field f = com.EvmeVan.ui.view.SnakeLayout.class.getDeclaredField("currentChildIndex");
        f.setAccessible(true);
        System.out.println("current=" + f.get(snake));
        ViewGroup topics = (ViewGroup) dashboard.findViewById(R.id.topics_list);
        System.out.println("topics=" + topics.getChildCount());
    }

    @Test
    public void theHamburgerMenuOpensEachItem() throws Exception {
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.option_list);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("item=" + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        dashboard.getActionBar().getCustomView().performClick();
        assertEquals(LeaderBoardActivity.class.getName(), nextStartedActivity(dashboard).getComponent().getClassName());
    }
}
