/*
 * Asks a yes/no military-service question and keeps the answer in the user's is_military_service
 * field. loadPrevUserAnswers seeds userAnswers from that field, confirm writes the first answer
 * back and saves the user, and isFinished checks only the saved field, so the question counts as
 * done once a value has been confirmed.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ10Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected void initAnswersLists() {
        // Titles and values are parallel lists, with index 0 as yes/true and index 1 as no/false,
        // so the two lists must keep the same order.
        answerTitles.add(getString(R.string.choice_yes));
        answerTitles.add(getString(R.string.choice_no));
        answerValues.add(true);
        answerValues.add(false);
    }

    @Override
    protected void loadPrevUserAnswers() {
        // A null field means the question was never answered, and userAnswers then stays empty.
        if (User.singleton.get().is_military_service.getValue() != null) {
            userAnswers.add(User.singleton.get().is_military_service.getValue());
        }
    }

    @Override
    public void confirm() {
        // Needs at least one answer in userAnswers, and only the first one is stored.
        User.singleton.get().is_military_service.set(userAnswers.get(0));
        User.singleton.save();
    }

    @Override
    protected boolean isSelectButtons() {
        return true;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q10_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.army;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q10_info);
    }

    @Override
    public boolean isFinished() {
        return User.singleton.get().is_military_service.getValue() != null;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_MILITARY;
    }

    @Override
    protected String getFirstEventName() {
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q10_event1);
    }

    @Override
    public void sendEvents() {
        // The answer is turned to text and parsed back, so true sends "Yes" and false sends "No".
        String prefSize = Boolean.valueOf(userAnswers.get(0).toString()) ? "Yes" : "No";
        new AnalyticsEvent("School Matcher")
                .set(getFirstEventName(), prefSize)
                .send();
    }
}
