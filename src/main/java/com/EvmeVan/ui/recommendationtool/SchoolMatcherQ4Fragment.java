/*
 * Supplies the title, info text, image, English analytics event name and points event for the
 * ethnicity question. Only configuration hooks are overridden, so answer storage and sending are
 * inherited unchanged from SchoolMatcherQuestionFragment.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

/**
 * Question 4 asks for ethnicity as select buttons from the ETHNICITY data.
 */
public class SchoolMatcherQ4Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q4_info);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q4_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.ethnicity;
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.ETHNICITY;
    }

    @Override
    protected boolean isSelectButtons() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        // The name is looked up for Locale.ENGLISH rather than the current locale, so the
        // analytics key does not vary by language.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q4_event1);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_ETHNICITY;
    }

}
