/*
 * Configures a single question that chooses a native language from NATIVE_LANGUAGE data through a
 * picker dialog, with a title, image, hint, English event name and points event.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ3Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q3_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.language;
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        // Unlike the neighbouring questions, this one does not override getQuestionInfoText, so
        // the inherited info text applies.
        return AppGeneralData.GeneralDataType.NATIVE_LANGUAGE;
    }

    @Override
    protected String getHint() {
        return getString(R.string.sm_q3_hint);
    }

    @Override
    protected String getFirstEventName() {
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q3_event1);
    }

    @Override
    protected boolean isPickerDialogBox() {
        return true;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_LANGUAGE;
    }

}
