/*
 * Asks for a concentration through a picker dialog whose options come from CONCENTRATION general
 * data, and scores the answer through SCHOOL_MATCHER_CONCENTRATION. The question shows a hint and
 * an image. Loading, confirming and events come from SchoolMatcherQuestionFragment.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ14Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q14_title);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_CONCENTRATION;
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.CONCENTRATION;
    }

    @Override
    protected boolean isPickerDialogBox() {
        return true;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q14_info);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.diploma;
    }

    @Override
    protected String getHint() {
        // The hint text is shown on the picker's button before anything is chosen.
        return getString(R.string.sm_q14_hint);
    }

    @Override
    protected String getFirstEventName() {
        // The event name is requested in Locale.ENGLISH.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q14_event1);
    }
}
