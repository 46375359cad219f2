/*
 * Asks for tuition on a seek bar bounded by integer resources, stores the chosen value in the
 * User's tuition field and reports it to analytics. onViewCreated reveals the second question area
 * only to show a smaller sub-title, and it hides the divider while keeping that divider's space.
 * initSeekBar adds a text watcher that rewrites the seek bar's plain number as a dollar amount
 * with thousands separators.
 */
package com.EvmeVan.ui.recommendationtool;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import java.text.DecimalFormat;
import java.util.Locale;

public class SchoolMatcherQ21Fragment extends SchoolMatcherQuestionFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The second part is made visible only to hold the sub-title. INVISIBLE, unlike GONE,
        // keeps the divider's space in the layout.
        view.findViewById(R.id.question_part2).setVisibility(View.VISIBLE);
        view.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        TextView questionTitle = (TextView) view.findViewById(R.id.question_title2);
        questionTitle.setVisibility(View.VISIBLE);
        questionTitle.setText(getString(R.string.sm_q21_sub_title));
        // TextView.setTextSize(float) is measured in scaled pixels, so this gives 14sp text.
        questionTitle.setTextSize(14.0f);
    }

    @Override
    protected void loadPrevUserAnswers() {
        if (User.singleton.get().tuition.getValue() != null) {
            userAnswers.add(User.singleton.get().tuition.getValue());
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q21_title);
    }

    @Override
    protected boolean isSeekBar() {
        return true;
    }

    @Override
    public boolean isFinished() {
        // This checks the stored User rather than userAnswers, so it is true only after a tuition
        // has been saved.
        return User.singleton.get().tuition.getValue() != null;
    }

    @Override
    public void confirm() {
        User user = User.singleton.get();
        // userAnswers must hold a value here, because get(0) throws on an empty list.
        user.tuition.set(userAnswers.get(0));
        user.client_creation_date.set(LtgUtilities.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
    }

    @Override
    public void sendEvents() {
        // Sends the first answer's toString() under the English event name.
        new AnalyticsEvent("School Matcher").set(getFirstEventName(), userAnswers.get(0).toString()).send();
    }

    @Override
    protected String getFirstEventName() {
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q21_event1);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_TUITION;
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.money;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q21_info);
    }

    @Override
    protected int getMinValue() {
        return getResources().getInteger(R.integer.property_school_matcher_min_tuition);
    }

    @Override
    protected int getMaxValue() {
        return getResources().getInteger(R.integer.property_school_matcher_max_tuition);
    }

    @Override
    protected void initSeekBar(View view) {
        // The watcher is attached after the base setup, so it reacts only to text changes made
        // from then on.
        super.initSeekBar(view);
        final TextView seekBarValue = (TextView) view.findViewById(R.id.seek_bar_value);
        seekBarValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Show the raw seek bar number as a dollar amount, skipping text that is already formatted
                if (!s.toString().contains("$") && !s.toString().contains("?")) {
                    // Setting the text inside onTextChanged fires this watcher again. The new text
                    // contains "$", so the check above stops the repeat. Example: 25000 becomes
                    // $25,000.
                    DecimalFormat formatter = new DecimalFormat("#,###");
                    String value = "$" + formatter.format(Integer.parseInt(s.toString()));
                    seekBarValue.setText(value);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

}
