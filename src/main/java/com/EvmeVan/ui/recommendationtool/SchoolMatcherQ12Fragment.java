/*
 * Asks for preferred teaching formats as a checkbox list, with options from TEACHING_FORMAT
 * general data and scoring through SCHOOL_MATCHER_TEACHING_FORMAT. Loading, confirming and sending
 * events come from SchoolMatcherQuestionFragment; this class only supplies the settings.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ12Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q12_title);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_TEACHING_FORMAT;
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.TEACHING_FORMAT;
    }

    @Override
    protected boolean isCheckBoxes() {
        return true;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q12_info);
    }

    @Override
    protected String getFirstEventName() {
        // The event name is requested in Locale.ENGLISH, whatever the device language.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q12_event1);
    }

    @Override
    protected String getSpecialSingleValue() {
        // The enum value that this question reports to the base class as its special single value.
        return "UNDECIDED";
    }

}
