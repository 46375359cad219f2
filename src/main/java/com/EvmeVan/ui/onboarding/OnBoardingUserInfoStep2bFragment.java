/*
 * Shows the desired-score onboarding screen for two user categories and lets the user pick a
 * target score for each one through a number picker. onViewCreated loads every UserCategoryInfo
 * row, sets up the shared question layout, then calls initCategory for the first two rows.
 * initCategory seeds a target score for its row and wires the row's field to a picker dialog.
 * Picker callbacks write into the same row objects held in categoriesInfo, which goToNextStep and
 * onPause save back to the table. onDestroyView reports each row's target as a profile attribute.
 */
package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.ui.view.NumberPickerDialog;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class OnBoardingUserInfoStep2bFragment extends OnBoardingUserInfoFragment {
    private static final String SHOW_NEXT_ARGUMENT = "show_next";
    /**
     * Resolved once from app resources when the class is initialized. These set the range and
     * offset of every category's number picker, while initCategory caps the default target with
     * its own fresh read of the max.
     */
    private static final int MIN_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_min);
    private static final int MAX_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_max);
    private static final int OFFSET_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_offset);

    /**
     * Filled in onViewCreated. Picker callbacks change these same objects, and they are the ones
     * saved on pause and on next step and reported when the view is destroyed.
     */
    private ArrayList<UserCategoryInfo> categoriesInfo;

    /**
     * Puts showNext into the arguments so it survives fragment recreation; onViewCreated reads it
     * back and defaults to true.
     */
    public static OnBoardingUserInfoStep2bFragment newInstance(boolean showNext) {
        OnBoardingUserInfoStep2bFragment fragment = new OnBoardingUserInfoStep2bFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_NEXT_ARGUMENT, showNext);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty listener still makes the root clickable, so taps on empty areas are consumed
        // here instead of reaching views underneath.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A value in saved state wins over the arguments; with neither present, the next button is
        // shown.
        boolean showNext = true;
        if (savedInstanceState != null && savedInstanceState.containsKey(SHOW_NEXT_ARGUMENT)) {
            showNext = savedInstanceState.getBoolean(SHOW_NEXT_ARGUMENT, true);
        } else if (getArguments() != null) {
            showNext = getArguments().getBoolean(SHOW_NEXT_ARGUMENT, true);
        }

        // The code below indexes entries 0 and 1, so the table must hold at least two rows. Any
        // further rows are saved and reported but never shown.
        categoriesInfo = UserCategoryInfo.table.getAll();


        ((ImageView) view.findViewById(R.id.top_icon)).setImageResource(R.drawable.desired);
        view.findViewById(R.id.question1).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_3));
        view.findViewById(R.id.question2).setVisibility(View.GONE);
        view.findViewById(R.id.desired_score).setVisibility(View.VISIBLE);
        if (showNext) {
            view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);
        } else {
            // With the next button hidden, the screen gets the onboarding background and 60 units
            // of top padding through LtgUtilities.convertToPixels.
            view.setBackgroundResource(R.drawable.background_onboarding);
            view.findViewById(R.id.onboarding_questions_layout).setPadding(0, LtgUtilities.convertToPixels(60), 0, 0);
        }

        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(getString(R.string.desired_score));
        }

        // The first row fills the highest_score field and question1Title; the second fills
        // desired_score and question2Title.
        initCategory(categoriesInfo.get(0), (EditText) getView().findViewById(R.id.highest_score),
                (TextView) getView().findViewById(R.id.question1Title));
        initCategory(categoriesInfo.get(1), (EditText) getView().findViewById(R.id.desired_score),
                (TextView) getView().findViewById(R.id.question2Title));
    }

    /**
     * The default target is the row's previous score plus the category's configured gap (default
     * desired minus default), capped at the max. Example: previous 150, default desired 160,
     * default 145 gives a gap of 15 and a target of 165, provided the max is at least 165. A
     * stored target at or above the previous score is kept instead.
     */
    public void initCategory(final UserCategoryInfo userCategoryInfo, final EditText editText, final TextView questiontitle) {

        final Category category = userCategoryInfo.category.get();
        int defaultDesiredScore = 0;
        int defaultScore = 0;
        try {
            // Resource ids are found by reflection on R.integer from the lower-cased title, so a
            // title "Math" looks up ltg_property_score_default_desired_math. If the first lookup
            // fails, both defaults stay 0 and the gap is 0. If only the second fails, the gap
            // equals the desired default.
            Field field = R.integer.class
                    .getField("ltg_property_score_default_desired_" + category.title.getValue().toLowerCase(Locale.US));
            // For a static field getInt ignores its argument, so passing the Field itself still
            // reads the resource id.
            defaultDesiredScore = LtgApp.getInstance().getResources().getInteger(field.getInt(field));

            field = R.integer.class
                    .getField("ltg_property_score_default_" + category.title.getValue().toLowerCase(Locale.US));
            defaultScore = LtgApp.getInstance().getResources().getInteger(field.getInt(field));
        } catch (Exception e) {
            Log.e("LTG", "can't find property score default desired: " + e.getMessage());
        }

        int minScore = userCategoryInfo.previous_score.getValue();
        int maxScore = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_max);
        int defaultGrowScore = defaultDesiredScore - defaultScore;

        int defaultTargetScore = minScore + defaultGrowScore;
        defaultTargetScore = defaultTargetScore > maxScore ? maxScore : defaultTargetScore;


        // A missing target, or one below the previous score, is replaced by the computed default
        // and stamped with this device's id and the UTC date. Otherwise the stored target is both
        // shown and used as the picker's starting value.
        if (userCategoryInfo.target_score.getValue() == null || userCategoryInfo.target_score.getValue() < minScore) {
            // use default desired score
            userCategoryInfo.target_score.set(defaultTargetScore);
            userCategoryInfo.device_uuid.set(LtgApp.ANDROID_UID);
            userCategoryInfo.client_creation_date.set(LtgUtilities.getUtcDate());
        } else {
            defaultTargetScore = userCategoryInfo.target_score.getValue();
        }

        editText.setVisibility(View.VISIBLE);
        editText.setText(String.valueOf(defaultTargetScore));

        questiontitle.setVisibility(View.VISIBLE);
        questiontitle.setText(category.title.getValue());


        final String dialogTitle = getResources().getString(R.string.desired_score);
        // The picker opens on the displayed value and is bounded by the class-wide MIN_SCORE and
        // MAX_SCORE, not by the row's previous score.
        final NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(dialogTitle,
                MIN_SCORE, MAX_SCORE, defaultTargetScore);
        numberPickerDialog.setOffset(OFFSET_SCORE);
        // A selection updates the field and the in-memory row only; it reaches the database when
        // goToNextStep or onPause saves categoriesInfo.
        numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
            @Override
            public void onNumberSet(int selectedValue) {
                editText.setText(String.valueOf(selectedValue));
                userCategoryInfo.target_score.set(selectedValue);
                userCategoryInfo.device_uuid.set(LtgApp.ANDROID_UID);
                userCategoryInfo.client_creation_date.set(LtgUtilities.getUtcDate());
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One dialog instance is created per category and shown again on every tap.
                numberPickerDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

    }


    @Override
    protected void goToNextStep() {
        // Persists the edited rows before the base class moves the flow on.
        UserCategoryInfo.table.save(categoriesInfo);
        super.goToNextStep();
    }

    @Override
    public void onPause() {
        // Also saving on pause keeps targets picked before the user leaves the screen.
        UserCategoryInfo.table.save(categoriesInfo);
        super.onPause();
    }

    @Override
    public void sendAnalyticsEvents() {
        if (isAdded())
            new AnalyticsEvent("Test desired score screen").send();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Rows past the first two were never touched by initCategory, so they report whatever
        // target they already had stored.
        for (UserCategoryInfo categoryInfo : categoriesInfo)
            new AnalyticsEvent("OnBoarding").setProfileAttribute("Desired Score - " + categoryInfo.category.get().title.getValue(), categoryInfo.target_score.getValue());
    }
}
