/*
 * Asks for an enrollment date through a date picker and keeps it in the user's enrollment_date
 * field. loadPrevUserAnswers seeds userAnswers from the saved value, confirm stores the first
 * answer and saves the user, and isFinished checks only the saved field, so the question counts as
 * done once a date has been confirmed.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ11Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q11_title);
    }

    @Override
    protected void loadPrevUserAnswers() {
        // With no saved date, userAnswers stays empty and the picker starts with no answer.
        if (User.singleton.get().enrollment_date.getValue() != null) {
            userAnswers.add(User.singleton.get().enrollment_date.getValue());
        }
    }


    @Override
    public boolean isFinished() {
        // Reads the stored field rather than userAnswers, so a date picked but not yet confirmed
        // does not count.
        return User.singleton.get().enrollment_date.getValue() != null;
    }

    @Override
    public void confirm() {
        // Here we set the current answer to the user
        User.singleton.get().enrollment_date.set(userAnswers.get(0));
        User.singleton.save();
    }

    @Override
    protected String getHint() {
        return getString(R.string.sm_q11_hint);
    }

    @Override
    protected boolean isDatePicker() {
        return true;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_ENROLLMENT_DATE;
    }

    @Override
    protected String getFirstEventName() {
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q11_event1);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.calendar;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q11_info);
    }

    @Override
    public void sendEvents() {
        // The date object is passed to the event as it is, with no formatting here.
        new AnalyticsEvent("School Matcher")
                .set(getFirstEventName(), userAnswers.get(0))
                .send();
    }
}
