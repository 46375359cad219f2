/*
 * Asks two questions on one screen: school size as checkboxes from SCHOOL_SIZE data, then school
 * setting as buttons from SCHOOL_SETTING data. Each part has its own title, data type, points
 * event and English event name. isHaveSecondPart turns the second part on, and isButtonsSecondPart
 * gives it buttons instead of a selector.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ18Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q18_title);
    }

    @Override
    protected String getSecondTitle() {
        return getString(R.string.sm_q18_title2);
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q18_info);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_SCHOOL_SIZE;
    }

    @Override
    protected PointsEvent.PointsEvents getSecondPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_SCHOOL_SETTINGS;
    }

    @Override
    protected boolean isCheckBoxes() {
        return true;
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.SCHOOL_SIZE;
    }

    @Override
    protected AppGeneralData.GeneralDataType getSecondDataType() {
        return AppGeneralData.GeneralDataType.SCHOOL_SETTING;
    }

    @Override
    protected boolean isHaveSecondPart() {
        return true;
    }

    @Override
    protected boolean isButtonsSecondPart() {
        return true;
    }

    @Override
    protected int getSecondNumAnswers() {
        // Ties the second part's answer count to the number of loaded setting options rather than
        // to a fixed constant, as Q16 does.
        return secondAnswers.size();
    }

    @Override
    protected boolean isStretchButtonsToSingleLine() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q18_event1);
    }

    @Override
    protected String getSecondEventName() {
        // Like the first event name, this one is requested in Locale.ENGLISH.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q18_event2);
    }

}
