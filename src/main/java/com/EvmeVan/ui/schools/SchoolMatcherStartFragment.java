/*
 * Shows the entry screen of the school matcher, with start or continue wording chosen by whether
 * UserProfileProgress says the matcher was already started. The button logs a matching analytics
 * event and launches SchoolMatcherActivity for a result. When that result comes back, the fragment
 * detaches and reattaches itself, so its view is rebuilt and reads the progress again.
 */
package com.EvmeVan.ui.schools;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.EvmeVan.user.UserProfileProgress;

public class SchoolMatcherStartFragment extends Fragment {

    /**
     * Matched in onActivityResult. The activity starts the request, so the result reaches this
     * fragment only if the host activity passes it on.
     */
    private static final int REQUEST_CODE_SCHOOL_MATCHER = 53;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_school_matcher_start, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Captured by the click listener, so the analytics label matches the wording shown in this
        // view.
        final boolean isFirstTime = !UserProfileProgress.getInstance().isStartedSchoolMatcher();

        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView subTitle = (TextView) view.findViewById(R.id.text1);
        Button startButton = (Button) view.findViewById(R.id.start_button);


        // Only the continue case overrides the texts; the first-time case keeps the layout's own
        // text.
        if (!isFirstTime) {
            titleView.setText(getString(R.string.school_matcher_continue_title));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            subTitle.setText(R.string.school_matcher_continue_subtitle);
            startButton.setText(getString(R.string.continue_button));
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isFirstTime) {
                    new AnalyticsEvent("School Matcher").set("Start", "Clicks").send();
                } else {
                    new AnalyticsEvent("School Matcher").set("Continue", "Clicks").send();
                }

                Intent intent = new Intent(getActivity(), SchoolMatcherActivity.class);
                getActivity().startActivityForResult(intent, REQUEST_CODE_SCHOOL_MATCHER);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SCHOOL_MATCHER) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Detaching and reattaching destroys and recreates the view, which runs onViewCreated
            // again with fresh progress. Allowing state loss lets the commit go through even after
            // the host's state was saved.
            ft.detach(this).attach(this).commitAllowingStateLoss();
        }
    }

}
