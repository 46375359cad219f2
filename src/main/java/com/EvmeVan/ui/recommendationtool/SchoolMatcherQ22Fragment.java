/*
 * Configures a single check-box question over SELECTIVITY data, with its own title, info text,
 * English analytics event name and points event.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ22Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q22_title);
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q22_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.SELECTIVITY;
    }

    @Override
    protected boolean isCheckBoxes() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        // The name is looked up for Locale.ENGLISH rather than the device locale, so analytics
        // gets one key in every language.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q22_event1);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_SELECTIVITY;
    }

}
