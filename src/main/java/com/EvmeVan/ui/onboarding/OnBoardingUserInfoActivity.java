package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

/**
 * Hosts the onboarding questions as a pager of step fragments. The steps depend on resource flags
 * and, with categories, on the taken-before answer. Finishing the last step marks onboarding done.
 */
public class OnBoardingUserInfoActivity extends LtgActivity {

    /**
     * Read once when the class loads. It decides only whether the schools step is appended last.
     */
    private static final boolean IS_ONBOARDING_SCHOOLS_STEP =
            LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_onboarding_schools_step);

    /**
     * Ordered steps currently in the pager. Both the adapter and the progress points are sized
     * from this list, so any change must be followed by initAdapter and initProgressPoints.
     */
    private ArrayList<UserInfoStep> userInfoSteps = new ArrayList<UserInfoStep>();

    /**
     * Each constant holds one fragment instance, created when the enum is first used. The adapter
     * updates it to the fragment the pager actually shows, including one restored after recreation.
     */
    private enum UserInfoStep {
        TAKEN_TEST_BEFORE_STEP(new OnBoardingUserInfoStep1Fragment()), SCORES_STEP(new OnBoardingUserInfoStep2Fragment()),
        SCORES_PREVIOUS_STEP(new OnBoardingUserInfoStep2aFragment()),
        SCORES_TARGET_STEP(new OnBoardingUserInfoStep2bFragment()), DATE_STEP(new OnBoardingUserInfoStep3Fragment()),
        SCHOOLS_STEP(new OnBoardingUserInfoStep4Fragment());

        OnBoardingUserInfoFragment fragment;

        UserInfoStep(OnBoardingUserInfoFragment fragment)
        {
            this.fragment = fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_user_info);

        // If we're using categories, we need a UserCategoryInfo for each Category
        // (because that's how we save scores)
        if (getResources().getBoolean(R.bool.ltg_property_score_categories)) {
            // Adds a row only for categories that have none yet, so reopening onboarding does not
            // duplicate rows. Step 2a reads these rows and expects one per category.
            ArrayList<Category> categories = Category.table.getAll();
            for (Category category : categories) {
                ArrayList<UserCategoryInfo> userCategoryInfoList = UserCategoryInfo.table.getBy(category);
                if (userCategoryInfoList.size() <= 0) {
                    UserCategoryInfo userCategoryInfo = new UserCategoryInfo(category);
                    UserCategoryInfo.table.add(userCategoryInfo);
                }
            }
        }

        // Runs after the category rows exist, so the step fragments find them when their views are
        // created.
        initPagesCarousel();
    }

    /**
     * Step order is: taken-before, then either previous and target scores (categories) or a single
     * scores step, then date, then optionally schools. Example: categories on and schools on gives
     * 5 steps.
     */
    private void initPagesCarousel() {
        // Build the list of user info steps
        userInfoSteps.add(UserInfoStep.TAKEN_TEST_BEFORE_STEP);

        // If there are categories, then the scores are asked in separate previous and target steps
        if (getResources().getBoolean(R.bool.ltg_property_score_categories)) {
            // SCORES_PREVIOUS_STEP can later be removed by setNoTakenTestBefore and reinserted by
            // setTakenTestBefore.
            userInfoSteps.add(UserInfoStep.SCORES_PREVIOUS_STEP);
            userInfoSteps.add(UserInfoStep.SCORES_TARGET_STEP);
        } else {
            userInfoSteps.add(UserInfoStep.SCORES_STEP);
        }

        userInfoSteps.add(UserInfoStep.DATE_STEP);

        if (IS_ONBOARDING_SCHOOLS_STEP) {
            userInfoSteps.add(UserInfoStep.SCHOOLS_STEP);
        }

        // Build the on-screen elements for progress
        initProgressPoints(userInfoSteps.size());

        // Set up the fragments
        final LtgViewPager welcomePages = (LtgViewPager) findViewById(R.id.pages_carousel);
        welcomePages.setScrollDuration(300);
        welcomePages.setPagingEnabled(false);
        welcomePages.setOffscreenPageLimit(userInfoSteps.size());


        // Set up the adapter supplying the step fragments
        initAdapter();

        // Update the progress points on page change, then start on the first page
        welcomePages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // not used
            }

            @Override
            public void onPageSelected(int position) {
                setPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // not used
            }
        });
        // ViewPager does not call onPageSelected for the initial page, so the first page's points
        // and analytics are set here.
        setPage(0);
    }

    /**
     * Installs a fresh adapter so the page count and items follow userInfoSteps after a step is
     * inserted or removed.
     */
    private void initAdapter() {

        final LtgViewPager pager = (LtgViewPager) findViewById(R.id.pages_carousel);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return userInfoSteps.get(position).fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object item = super.instantiateItem(container, position);
                // Keep the step pointing at the fragment the pager shows, including a restored one
                // of the same step
                if (item.getClass() == userInfoSteps.get(position).fragment.getClass())
                    userInfoSteps.get(position).fragment = (OnBoardingUserInfoFragment) item;
                return item;
            }

            @Override
            public int getCount() {
                return userInfoSteps.size();
            }
        });
    }

    /**
     * Set up the progress point views, one for each step.
     */
    private void initProgressPoints(int numPoints) {
        LinearLayout progressPoints = (LinearLayout) findViewById(R.id.progress_points);
        // Clears the old points so rebuilding after a step change replaces them instead of
        // appending.
        if (progressPoints.getChildCount() > 0)
            progressPoints.removeAllViewsInLayout();


        for (int i = 0; i < numPoints; i++) {
            FrameLayout point = new FrameLayout(this);
            point.setBackground(getResources().getDrawable(R.drawable.progress_onboarding_circle));
            int size = LtgUtilities.convertToPixels(10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            if (i > 0) {
                // Every point after the first has a left gap of twice its size. Example: with size
                // 30 px, 4 steps take 4×30 + 3×60 = 300 px.
                params.leftMargin = size * 2;
            }
            point.setLayoutParams(params);
            progressPoints.addView(point);
        }

    }

    /**
     * Set the progress points correctly for whatever step the pager is currently on.
     *
     * @param position A zero-based integer representing the index of the current page.
     */
    private void setPage(int position) {
        // Position must index userInfoSteps. Because this runs on every selection, each step sends
        // its analytics event whenever it is shown.
        userInfoSteps.get(position).fragment.sendAnalyticsEvents();

        // Highlight this one
        if (position >= 0) {
            // Points before the current one keep their highlight from earlier visits. Only the
            // point after the current one is reset, so going back from step 3 to step 2 dims point
            // 3.
            FrameLayout progressPoint = (FrameLayout) ((LinearLayout) findViewById(R.id.progress_points)).getChildAt(position);
            LtgUtilities.changeShapeBackgroundColor(progressPoint, getResources().getColor(R.color.highlight1));
        }

        // Set the next one to translucent white
        if (position < userInfoSteps.size() - 1) {
            FrameLayout progressPoint = (FrameLayout) ((LinearLayout) findViewById(R.id.progress_points)).getChildAt(position + 1);
            LtgUtilities.changeShapeBackgroundColor(progressPoint, getResources().getColor(R.color.white_opacity_25));
        }
    }

    /**
     * We override the back button behavior, so that back goes to the previous step fragment.
     */
    @Override
    public void onBackPressed() {
        // Back moves one step earlier. On the first step the activity is cancelled without setting
        // is_done_onboarding.
        int currentItemIndex = ((LtgViewPager) findViewById(R.id.pages_carousel)).getCurrentItem();

        if (currentItemIndex > 0) {
            ((LtgViewPager) findViewById(R.id.pages_carousel)).setCurrentItem(currentItemIndex - 1);
        } else {
            // Just behave as if they pressed back on any normal activity
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }

    /**
     * Called when the user says they have taken the test before; shows the highest score
     * input accordingly and moves on to the next step.
     */
    public void setTakenTestBefore(View view) {
        // Expand the highest score fragment or add it, whichever depending on if there are categories or not
        if (userInfoSteps.contains(UserInfoStep.SCORES_STEP)) {
            ((OnBoardingUserInfoStep2Fragment) UserInfoStep.SCORES_STEP.fragment).setTakenTestBefore();
        } else if (!userInfoSteps.contains(UserInfoStep.SCORES_PREVIOUS_STEP)) {
            // The contains check stops repeated taps from adding the step twice. It is inserted
            // right after the current page, and the adapter is rebuilt before goToNextStep so that
            // step is the one shown next.
            userInfoSteps.add(((LtgViewPager) findViewById(R.id.pages_carousel)).getCurrentItem() + 1, UserInfoStep.SCORES_PREVIOUS_STEP);
            initAdapter();
            initProgressPoints(userInfoSteps.size());
        }

        // Analytics event
        new AnalyticsEvent("OnBoarding").setProfileAttribute("Taken before", "Yes");

        // Go to the next step
        goToNextStep();
    }

    /**
     * Called when the user says they have not taken the test before; hides or removes the
     * highest score input accordingly and moves on to the next step.
     */
    public void setNoTakenTestBefore(View view) {

        // Hide the highest score fragment or remove it, whichever depending on if there are categories or not
        if (userInfoSteps.contains(UserInfoStep.SCORES_STEP)) {
            ((OnBoardingUserInfoStep2Fragment) UserInfoStep.SCORES_STEP.fragment).setNoTakenTestBegore();
        } else if (userInfoSteps.contains(UserInfoStep.SCORES_PREVIOUS_STEP)) {
            // The adapter is rebuilt before advancing, so the next page becomes the target scores
            // step.
            userInfoSteps.remove(UserInfoStep.SCORES_PREVIOUS_STEP);
            initAdapter();
            initProgressPoints(userInfoSteps.size());
        }

        // Analytics event
        new AnalyticsEvent("OnBoarding").setProfileAttribute("Taken before", "No");

        // Go to the next step
        goToNextStep();
    }

    /**
     * Go to the next step of the onboarding process.  This is called at the end of each onboarding step,
     * and if it detects it has reached the end of the list of onboarding steps, then it marks
     * onboarding as done and finishes this activity.
     */
    public void goToNextStep() {
        // On the last step the done flag is saved before finishing. No result is set on this path.
        int currentItemIndex = ((LtgViewPager) findViewById(R.id.pages_carousel)).getCurrentItem();

        if (currentItemIndex < userInfoSteps.size() - 1) {
            ((LtgViewPager) findViewById(R.id.pages_carousel)).setCurrentItem(currentItemIndex + 1);
        } else {
            // They have gone through the whole onboarding, so mark it as done.
            User.singleton.get().is_done_onboarding.set(true);
            User.singleton.save();

            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scores picked in the step fragments, which only set
        // fields on the user.
        User.singleton.save();
    }
}
