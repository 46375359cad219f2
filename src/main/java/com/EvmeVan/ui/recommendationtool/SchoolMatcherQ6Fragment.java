/*
 * Configures a single question over UNDERGRADUATE_MAJOR data shown as stretched select buttons,
 * with a title, info text, English event name and points event. It sets no image.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ6Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q6_title);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.UNDERGRADUATE_MAJOR;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q6_info);
    }

    @Override
    protected boolean isSelectButtons() {
        return true;
    }

    @Override
    protected boolean isStretchButtons() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        // The name is looked up for Locale.ENGLISH, so the analytics key does not follow the
        // device language.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q6_event1);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_UNDERGRADUATE_MAJOR;
    }

}
