/*
 * Supplies the educational-background question's title, info text, EDUCATIONAL_BACKGROUND data
 * type and points event as overrides of SchoolMatcherQuestionFragment hooks, with no state or
 * logic of its own.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ8Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q8_title);
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q8_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.EDUCATIONAL_BACKGROUND;
    }

    /**
     * Both button flags are switched on here, while question 7 leaves them as the base class has
     * them and adds an auto-complete field instead.
     */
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
        return LtgUtilities.translate(this.getActivity(), Locale.ENGLISH, R.string.sm_q8_event1);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_EDUCATIONAL_BACKGROUND;
    }

}
