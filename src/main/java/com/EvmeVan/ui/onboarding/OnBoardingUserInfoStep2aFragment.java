/*
 * Asks for the previous score of each score category, and the activity adds it only when score
 * categories are enabled. It loads every UserCategoryInfo row and ties the first two rows to the
 * layout's two score fields, labelled with their category titles. Each field opens a
 * NumberPickerDialog, and a picked value is written into that row. The whole row list is saved
 * once after each field is set up and again before moving on. When the view is destroyed, each
 * row's previous score is reported as a profile attribute.
 */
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
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.ui.view.NumberPickerDialog;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

public class OnBoardingUserInfoStep2aFragment extends OnBoardingUserInfoFragment {

    private static final int MIN_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_min);
    private static final int MAX_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_max);
    private static final int OFFSET_SCORE = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_score_offset);

    private ArrayList<UserCategoryInfo> categoriesInfo;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize the highest score section

        ((ImageView) view.findViewById(R.id.top_icon)).setImageResource(R.drawable.desired);
        view.findViewById(R.id.question1).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_2));
        // The desired_score field is reused for the second category's previous score, so it stays
        // visible while its usual question text is hidden.
        view.findViewById(R.id.question2).setVisibility(View.GONE);
        view.findViewById(R.id.desired_score).setVisibility(View.VISIBLE);
        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);

        categoriesInfo = UserCategoryInfo.table.getAll();
        initCategory(categoriesInfo.get(0), (EditText) getView().findViewById(R.id.highest_score), (TextView) getView().findViewById(R.id.question1Title));
        // Only rows 0 and 1 are shown, so this needs at least two rows; with fewer, get(1) throws.
        initCategory(categoriesInfo.get(1), (EditText) getView().findViewById(R.id.desired_score), (TextView) getView().findViewById(R.id.question2Title));
    }

    /**
     * Initialize the section for picking the previous highest score of one category.
     */
    public void initCategory(final UserCategoryInfo userCategoryInfo, final EditText editText, TextView questiontitle) {
        Category category = userCategoryInfo.category.get();
        Integer highestScore = userCategoryInfo.previous_score.getValue();

        // Set the score in the textfield
        editText.setVisibility(View.VISIBLE);
        editText.setText(String.valueOf(highestScore));
        questiontitle.setVisibility(View.VISIBLE);
        questiontitle.setText(category.title.getValue());

        // Set the EditText to trigger a pop-up number picker to come up
        String title = getResources().getString(R.string.highest_score);
        // The bounds are the plain per-category min and max, with no category-count factor.
        final NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(title, (MIN_SCORE), (MAX_SCORE), highestScore);
        numberPickerDialog.setOffset(OFFSET_SCORE);

        numberPickerDialog.SetOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
            @Override
            public void onNumberSet(int number) {
                editText.setText(String.valueOf(number));
                // The pick changes only the row object in categoriesInfo; it is stored at the next
                // table save, such as the one in goToNextStep.
                userCategoryInfo.previous_score.set(number);
                userCategoryInfo.device_uuid.set(LtgApp.ANDROID_UID);
                userCategoryInfo.client_creation_date.set(LtgUtilities.getUtcDate());
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberPickerDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });
        // This saves the whole list, not just this row, and it runs once per initCategory call, so
        // twice each time the view is created.
        UserCategoryInfo.table.save(categoriesInfo, false);
    }

    @Override
    protected void goToNextStep() {
        // Saves picks made with the dialogs before the base class moves on.
        UserCategoryInfo.table.save(categoriesInfo, false);
        super.goToNextStep();
    }

    @Override
    public void sendAnalyticsEvents() {

        // The activity calls this from setPage on the instance held by the step, which may not be
        // attached yet; in that case no event is sent.
        if (isAdded()) {
            new AnalyticsEvent("Test highest score screen").send();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        for (UserCategoryInfo info : categoriesInfo) {
            new AnalyticsEvent("OnBoarding")
                    .setProfileAttribute("Highest Score - " + info.category.get().title.getValue(), info.previous_score.getValue());
        }
    }
}
