/*
 * Asks for the user's gender as select buttons and for their age on a seek bar, then writes both
 * to the stored User. Gender options come from the User.Gender enum, and Other is included only
 * when a boolean resource allows it. Saved answers are preloaded into userAnswers and
 * secondUserAnswers. confirm and sendEvents both read index 0 of each list, so both parts must
 * hold an answer before either runs. The age range comes from integer resources.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ1Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getSecondTitle() {
        return getString(R.string.sm_q1_title2);
    }

    @Override
    protected void initAnswersLists() {
        // Each kept gender adds its title and its ordinal(). Skipping Other therefore leaves the
        // remaining values matching their positions in User.Gender.values(), not their positions
        // in this list.
        User.Gender[] genders = User.Gender.values();
        boolean isHaveGenderOther = getResources().getBoolean(R.bool.property_school_matcher_gender_other);
        for(User.Gender gender : genders) {
            if ((gender != User.Gender.Other) || isHaveGenderOther) {
                answerTitles.add(gender.getTitle());
                answerValues.add(gender.ordinal());
            }
        }
    }

    @Override
    protected void loadPrevUserAnswers() {
        // Earlier answers are added only when they are set, so an empty list means there is no
        // previous choice to show.
        if (User.singleton.get().gender.getValue() != null) {
            userAnswers.add(User.singleton.get().gender.getValue());
        }
        if (User.singleton.get().age.getValue() != null) {
            secondUserAnswers.add(User.singleton.get().age.getValue());
        }
    }

    @Override
    protected boolean isStretchButtonsToSingleLine() {
        // Buttons are stretched to one line under the same resource flag that adds the Other
        // option.
        return getResources().getBoolean(R.bool.property_school_matcher_gender_other);
    }

    @Override
    public boolean isFinished() {
        // Completion is judged from the saved User, not from the current lists, so this is true
        // only once both gender and age have been stored.
        return (User.singleton.get().gender.getValue() != null) && (User.singleton.get().age.getValue() != null);
    }

    @Override
    public void confirm() {
        User user = User.singleton.get();
        // Both lists must be non-empty, because get(0) throws on an empty list. The creation date
        // and device id are refreshed on every confirm, before the single save.
        user.gender.set(userAnswers.get(0));
        user.age.set(secondUserAnswers.get(0));
        user.client_creation_date.set(LtgUtilities.getUtcDate());
        user.device_uuid.set(LtgApp.ANDROID_UID);
        User.singleton.save();
    }

    @Override
    public void sendEvents() {
        // The stored answer is turned back into an enum by parsing its text as an ordinal. For
        // example, an answer of 1 sends the name of User.Gender.values()[1].
        String gender = User.Gender.values()[Integer.parseInt(userAnswers.get(0).toString())].name();
        new AnalyticsEvent("School Matcher").set(getFirstEventName(), gender).send();
        new AnalyticsEvent("School Matcher").set(getSecondEventName(), secondUserAnswers.get(0).toString()).send();
    }

    @Override
    protected String getFirstEventName() {
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q1_event1);
    }

    @Override
    protected String getSecondEventName() {
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q1_event2);
    }

    @Override
    protected boolean isSelectButtons() {
        return true;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q1_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.gender;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q1_info);
    }

    @Override
    protected int getMinValue() {
        return getResources().getInteger(R.integer.property_school_matcher_min_age);
    }

    @Override
    protected int getMaxValue() {
        return getResources().getInteger(R.integer.property_school_matcher_max_age);
    }

    @Override
    protected boolean isSeekBarSecondPart() {
        return true;
    }

    @Override
    protected boolean isHaveSecondPart() {
        return true;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_GENDER;
    }

    @Override
    protected PointsEvent.PointsEvents getSecondPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_AGE;
    }

}
