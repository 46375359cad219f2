package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;

/**
 * Base of the onboarding questionnaire steps. Every step inflates the same layout, in which all
 * views but the icon and the first question start hidden; a step shows the ones it uses. The
 * next button moves the host to the following step.
 */
public abstract class OnBoardingUserInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_on_boarding_user_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });
    }

    /**
     * Sent by the host each time this step's page is selected.
     */
    public abstract void sendAnalyticsEvents();

    protected void goToNextStep() {
        ((OnBoardingUserInfoActivity) getActivity()).goToNextStep();
    }
}
