/*
 * Asks which financial aid options apply, as a checkbox list built from FINANCIAL_AID general data
 * and scored through SCHOOL_MATCHER_FINANCIAL_AID. Only the settings are overridden here, and
 * answer handling comes from SchoolMatcherQuestionFragment.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ13Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q13_title);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_FINANCIAL_AID;
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.FINANCIAL_AID;
    }

    @Override
    protected boolean isCheckBoxes() {
        return true;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q13_info);
    }

    @Override
    protected String getFirstEventName() {
        // The event name is requested in Locale.ENGLISH, so it comes from the English resources
        // whatever the device language.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q13_event1);
    }

}
