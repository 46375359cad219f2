/*
 * Configures a single check-box question over EXTRA_SCHOOL_PREF data, with its own title, info
 * text, English analytics event name and points event.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ20Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q20_title);
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q20_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.EXTRA_SCHOOL_PREF;
    }

    @Override
    protected boolean isCheckBoxes() {
        return true;
    }

    @Override
    protected String getSpecialSingleValue() {
        return "NONE_OF_THESE";
    }

    @Override
    protected String getFirstEventName() {
        // The name is looked up for Locale.ENGLISH, so the event key stays the same in every app
        // language.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q20_event1);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_EXTRA_SCHOOL_PREF;
    }

}
