/*
 * Robolectric tests that walk the onboarding questionnaire through its `ViewPager` steps. `step`
 * idles and returns the view of the first fragment of the given step type. `currentPage` reads the
 * pager position, and `controller` lets `@After` take the activity through pause, stop and
 * destroy. The first test answers every step and checks the stored user and category rows. The
 * second answers no, which drops a step, then backs out to a cancelled result.
 */
package com.EvmeVan.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.util.LtgUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The questionnaire with the GRE properties: two score categories (Verbal, Quantitative), so the
 * previous and target scores are asked per category, and the schools step last.
 */
public class OnBoardingUserInfoTest extends LtgTestCase {
    private ActivityController<OnBoardingUserInfoActivity> controller;
    private OnBoardingUserInfoActivity activity;

    @Before
    public void openTheQuestionnaire() throws Exception {
        loadContent();
        controller = Robolectric.buildActivity(OnBoardingUserInfoActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** The step fragments live on for the process, so the activity goes as it would on a device. */
    @After
    public void closeTheQuestionnaire() {
        controller.pause().stop().destroy();
    }

    /** The view of the step the pager shows. */
    private View step(Class<? extends OnBoardingUserInfoFragment> type) {
        // Idling first lets pending fragment transactions finish, so a step the pager just moved
        // to is in the list.
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no step " + type.getSimpleName());
    }

    private static String text(View step, int id) {
        return ((TextView) step.findViewById(id)).getText().toString();
    }

    private int currentPage() {
        return ((LtgViewPager) activity.findViewById(R.id.pages_carousel)).getCurrentItem();
    }

    @Test
    public void theAnswersLandOnTheUserAndItsCategoriesAndTheLastStepEndsOnboarding() throws Exception {
        step(OnBoardingUserInfoStep1Fragment.class).findViewById(R.id.yes_button).performClick();
        // Answering yes moves the pager from page 0 to page 1, the previous-scores step.
        assertEquals(1, currentPage());

        View previous = step(OnBoardingUserInfoStep2aFragment.class);
        assertEquals("Verbal", text(previous, R.id.question1Title));
        assertEquals("Quantitative", text(previous, R.id.question2Title));
        // In this step the two score pickers hold the Verbal and Quantitative scores, in that
        // order, as the stored rows below show: 165 lands on category 0 and 148 on category 1.
        pickScore(previous.findViewById(R.id.highest_score), 165);
        pickScore(previous.findViewById(R.id.desired_score), 148);
        previous.findViewById(R.id.next_button).performClick();
        assertEquals(2, currentPage());

        View target = step(OnBoardingUserInfoStep2bFragment.class);
        // built beside the previous step, so it shows the rows' default targets
        assertEquals("160", text(target, R.id.highest_score));
        assertEquals("160", text(target, R.id.desired_score));
        // Only the first target changes to 168; the second keeps its default of 160, checked below
        // as category 1's target.
        pickScore(target.findViewById(R.id.highest_score), 168);
        target.findViewById(R.id.next_button).performClick();

        View date = step(OnBoardingUserInfoStep3Fragment.class);
        date.findViewById(R.id.test_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        int nextYear = picker.getDatePicker().getYear() + 1;
        // A zero-based month, so 2 is March, read back below through `Calendar.MONTH` as
        // "nextYear-2-15".
        picker.updateDate(nextYear, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        date.findViewById(R.id.next_button).performClick();

        // Choosing the "have some idea" answer on the schools step ends onboarding; idling lets
        // that save and the finish run.
        step(OnBoardingUserInfoStep4Fragment.class).findViewById(R.id.schools_idea).performClick();
        idle();

        User user = User.singleton.get();
        Calendar testDate = Calendar.getInstance();
        testDate.setTime(LtgUtilities.convertToDate(user.test_date.getValue()));
        assertEquals(nextYear + "-2-15", testDate.get(Calendar.YEAR) + "-" + testDate.get(Calendar.MONTH) + "-" + testDate.get(Calendar.DAY_OF_MONTH));
        // The certainty is stored as the enum's ordinal, so the stored integer is compared with
        // `HAVE_SOME_IDEA.ordinal()`.
        assertEquals(Integer.valueOf(User.Certainty.HAVE_SOME_IDEA.ordinal()), user.schools_and_score_certainty.getValue());
        assertTrue(user.is_done_onboarding.getValue());
        ArrayList<UserCategoryInfo> categories = UserCategoryInfo.table.getAll();
        assertEquals(Integer.valueOf(165), categories.get(0).previous_score.getValue());
        assertEquals(Integer.valueOf(148), categories.get(1).previous_score.getValue());
        assertEquals(Integer.valueOf(168), categories.get(0).target_score.getValue());
        assertEquals(Integer.valueOf(160), categories.get(1).target_score.getValue());
        assertTrue(activity.isFinishing());
        // the stored user, as the next screen reads it
        User.singleton.clear();
        assertTrue(User.singleton.get().is_done_onboarding.getValue());
    }

    @Test
    public void noDropsThePreviousScoresStepAndBackOnTheFirstStepCancels() throws Exception {
        LinearLayout points = (LinearLayout) activity.findViewById(R.id.progress_points);
        // Five progress points, one per step. Answering no removes the previous-scores step and
        // its point, which leaves four.
        assertEquals(5, points.getChildCount());

        step(OnBoardingUserInfoStep1Fragment.class).findViewById(R.id.no_button).performClick();
        assertEquals(4, points.getChildCount());
        assertEquals(1, currentPage());
        View target = step(OnBoardingUserInfoStep2bFragment.class);
        assertEquals("160", text(target, R.id.highest_score));

        // The first back press returns to page 0. The second, on the first step, finishes the
        // activity as cancelled and does not mark onboarding done.
        activity.onBackPressed();
        assertEquals(0, currentPage());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(User.singleton.get().is_done_onboarding.getValue());
    }
}
