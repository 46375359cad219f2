/*
 * Asks for intended majors as a checkbox list built from INTENDED_MAJOR general data, and scores
 * the answer through SCHOOL_MATCHER_INTENDED_MAJOR. Answer loading, confirming and events come
 * from SchoolMatcherQuestionFragment, and this class supplies the title, info text, event name and
 * special value.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ17Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q17_title);
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q17_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.INTENDED_MAJOR;
    }

    @Override
    protected boolean isCheckBoxes() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        // The event name is requested in Locale.ENGLISH.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q17_event1);
    }

    @Override
    protected String getSpecialSingleValue() {
        // The enum value that this question reports to the base class as its special single value.
        return "UNDECIDED";
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_INTENDED_MAJOR;
    }

}
