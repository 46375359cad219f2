/*
 * Configures a single question that chooses a country from COUNTRY data through a picker dialog.
 * It also supplies an image, hint text, info text, an English analytics event name and a points
 * event.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ2Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.COUNTRY;
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.citizenship;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q2_title);
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q2_info);
    }

    @Override
    protected String getHint() {
        return getString(R.string.sm_q2_hint);
    }

    @Override
    protected String getFirstEventName() {
        // The event name is requested for Locale.ENGLISH, so it stays fixed whatever language the
        // app runs in.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q2_event1);
    }

    @Override
    protected boolean isPickerDialogBox() {
        return true;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_COUNTRY;
    }

}
