/*
 * Puts the taken-before question and its icon into the step layout and shows the yes and no
 * buttons.
 */
package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;

/**
 * Asks the user whether they have taken the test before.
 */
public class OnBoardingUserInfoStep1Fragment extends OnBoardingUserInfoFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView) view.findViewById(R.id.top_icon)).setImageResource(R.drawable.taken_test_before);
        ((TextView) view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_1));
        view.findViewById(R.id.yes_button).setVisibility(View.VISIBLE);
        view.findViewById(R.id.no_button).setVisibility(View.VISIBLE);
    }


    @Override
    public void sendAnalyticsEvents() {
        // The activity's setPage calls this each time this step becomes the current page,
        // including the first setPage(0), so it can be sent more than once.
        new AnalyticsEvent("Taken Test before screen").send();
    }
}
