/*
 * Asks how sure the user is about target schools using three buttons. Each button stores the
 * matching Certainty on the User singleton, records the answer as a profile attribute and advances
 * the onboarding flow at once.
 */
package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;

public class OnBoardingUserInfoStep4Fragment extends OnBoardingUserInfoFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView) view.findViewById(R.id.top_icon)).setImageResource(R.drawable.direction);
        ((TextView) view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_5));
        view.findViewById(R.id.schools_button).setVisibility(View.VISIBLE);
        view.findViewById(R.id.schools_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCertainty(User.Certainty.YES);
            }
        });

        view.findViewById(R.id.schools_idea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCertainty(User.Certainty.HAVE_SOME_IDEA);
            }
        });

        view.findViewById(R.id.schools_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCertainty(User.Certainty.NO);
            }
        });
    }

    private void selectCertainty(User.Certainty certainty) {
        // Stored as the enum's ordinal, so reordering User.Certainty changes what existing saved
        // values mean.
        User.singleton.get().schools_and_score_certainty.set(certainty.ordinal());
        // Any certainty other than NO and YES, such as HAVE_SOME_IDEA, is labelled "Some Idea".
        String answer = certainty == User.Certainty.NO ? "No" : (certainty == User.Certainty.YES ? "Yes" : "Some Idea");
        new AnalyticsEvent("OnBoarding").setProfileAttribute("Which School", answer);
        goToNextStep();
    }

    @Override
    public void sendAnalyticsEvents() {
        // Sent unconditionally, with no isAdded() check.
        new AnalyticsEvent("Which Schools Screen").send();
    }
}
