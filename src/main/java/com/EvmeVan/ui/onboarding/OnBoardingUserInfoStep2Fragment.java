package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.view.NumberPickerDialog;

/**
 * User sets their previous high score and what score they eventually want to achieve.
 * <p/>
 * Used if the project does NOT have different categories (i.e., ltg_property_score_categories = false)
 */
public class OnBoardingUserInfoStep2Fragment extends OnBoardingUserInfoFragment {

    /**
     * When true, score bounds and defaults are multiplied by the category count. Example: with a
     * min of 200, a max of 800 and 3 categories, the range is 600 to 2400.
     */
    private static final boolean IS_TOTAL_SCORE_SUM = LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_is_total_score_sum);

    private static final int DEFAULT_DESIRED_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_default_desired);
    private static final int DEFAULT_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_default);

    private static final int MIN_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_min);
    private static final int MAX_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_max);
    private static final int OFFSET_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_offset);

    /**
     * Set by the step-1 answer. Only when true is the highest score reported in onDestroyView.
     */
    private boolean isTakenTestBefore = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Show the desired score question, then initialize both score sections

        ((ImageView) view.findViewById(R.id.top_icon)).setImageResource(R.drawable.desired);
        ((TextView) view.findViewById(R.id.question2)).setText(getResources().getString(R.string.onboarding_userinfo_text_3));
        view.findViewById(R.id.question2).setVisibility(View.VISIBLE);
        view.findViewById(R.id.desired_score).setVisibility(View.VISIBLE);
        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);

        // Must run before initDesiredScoreSection, which uses previous_test_score as its lower
        // bound and requires it to be non-null.
        initHighestScoreSection();
        initDesiredScoreSection();
    }

    /**
     * These views are only shown if a user said they had previously taken the test.
     */
    public void setTakenTestBefore() {
        // Requires the view to exist, since getView() is null before onViewCreated or after
        // onDestroyView.
        getView().findViewById(R.id.question1).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.highest_score).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_2));

        isTakenTestBefore = true;
        // Restore the previous score shown in the field and rebuild the desired section's lower bound.
        String shownScore = ((EditText) getView().findViewById(R.id.highest_score)).getText().toString();
        User.singleton.get().previous_test_score.set(Integer.parseInt(shownScore));
        initDesiredScoreSection();
    }

    public void setNoTakenTestBegore() {
        getView().findViewById(R.id.question1).setVisibility(View.GONE);
        getView().findViewById(R.id.highest_score).setVisibility(View.GONE);

        isTakenTestBefore = false;
        // With no previous test, the previous score is set to the scaled minimum. The desired
        // section is then rebuilt so its lower bound drops with it.
        int factor = IS_TOTAL_SCORE_SUM ? Category.table.getSize() : 1;
        User.singleton.get().previous_test_score.set(MIN_SCORE * factor);

        initDesiredScoreSection();
    }


    /**
     * Initialize the section for picking the previous highest test score.
     */
    public void initHighestScoreSection() {
        final User user = User.singleton.get();

        // If somehow there's no previous test score set, then just set it to a default value
        int factor = IS_TOTAL_SCORE_SUM ? Category.table.getSize() : 1;
        // The default is stored back so later reads of previous_test_score are non-null.
        int highestScore = (user.previous_test_score.getValue() == null) ? DEFAULT_SCORE * factor : user.previous_test_score.getValue();
        user.previous_test_score.set(highestScore);

        // Set the score in the textfield
        final EditText editText = (EditText) getView().findViewById(R.id.highest_score);
        editText.setText(String.valueOf(highestScore));

        // Set the EditText to trigger a pop-up number picker to come up

        String title = getResources().getString(R.string.highest_score);
        final NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(title, (MIN_SCORE * factor), (MAX_SCORE * factor), highestScore);
        numberPickerDialog.setOffset(OFFSET_SCORE);

        numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
            @Override
            public void onNumberSet(int number) {
                editText.setText(String.valueOf(number));
                user.previous_test_score.set(number);
                // Changing the highest score re-runs the desired section, so a target below the
                // new lower bound is reset.
                initDesiredScoreSection();
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberPickerDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
    }

    /**
     * Initialize the section for picking the target/desired score.
     */
    public void initDesiredScoreSection() {

        final User user = User.singleton.get();
        final EditText editText = (EditText) getView().findViewById(R.id.desired_score);
        int factor = IS_TOTAL_SCORE_SUM ? Category.table.getSize() : 1;
        // The target can never be picked below the previous score.
        int min = user.previous_test_score.getValue();
        int max = (MAX_SCORE * factor);

        // Try to set a desired score that is within bounds
        int desiredSmallIncrement = DEFAULT_DESIRED_SCORE - DEFAULT_SCORE;
        // Example: with defaults of 500 and desired 600, the increment is 100. With 3 categories
        // and a previous score of 1500 this gives 1800, capped at the scaled max.
        int desiredScoreDefault = min + (desiredSmallIncrement * factor);
        if (desiredScoreDefault > max)
            desiredScoreDefault = max;
        // An existing target is kept unless it is unset or below the new lower bound.
        if (user.target_test_score.getValue() == null || user.target_test_score.getValue() < min) {
            user.target_test_score.set(desiredScoreDefault);
        }
        else
        {
            desiredScoreDefault = user.target_test_score.getValue();
        }

        // Set the score in the textfield
        editText.setText(String.valueOf(desiredScoreDefault));

        String title = getResources().getString(R.string.desired_score);
        final NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(title, min, max, desiredScoreDefault);
        numberPickerDialog.setOffset(OFFSET_SCORE);

        numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
            @Override
            public void onNumberSet(int number) {
                editText.setText(String.valueOf(number));
                user.target_test_score.set(number);
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberPickerDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
    }

    @Override
    protected void goToNextStep() {
        super.goToNextStep();
    }

    @Override
    public void sendAnalyticsEvents() {

        // setPage can call this before the fragment is attached.
        if(isAdded()) {
            new AnalyticsEvent("Test desired score screen").send();
        }
    }

    @Override
    public void onDestroyView() {
        // Scores are reported as profile attributes when the view is torn down.
        super.onDestroyView();

        User user = User.singleton.get();

        // Only add highest score if taken test before
        if (isTakenTestBefore)
            new AnalyticsEvent("OnBoarding").setProfileAttribute("Highest Score", user.previous_test_score.getValue());

        new AnalyticsEvent("OnBoarding").setProfileAttribute("Desired Score", user.target_test_score.getValue());
    }
}
