/*
 * Configures a two-part school-matcher question by overriding hooks of
 * SchoolMatcherQuestionFragment. The first part offers SCHOOL_TYPE data as check boxes. The second
 * part offers SCHOOL_PUBLIC_PRIVATE data as buttons stretched to a single line. Each part has its
 * own title, English analytics event name and points event, paired as first and second.
 */
package com.EvmeVan.ui.recommendationtool;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ19Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.SCHOOL_TYPE;
    }

    @Override
    protected AppGeneralData.GeneralDataType getSecondDataType() {
        return AppGeneralData.GeneralDataType.SCHOOL_PUBLIC_PRIVATE;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q19_title);
    }

    @Override
    protected String getSecondTitle() {
        return getString(R.string.sm_q19_title2);
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q19_info);
    }

    @Override
    protected boolean isCheckBoxes() {
        return true;
    }

    @Override
    protected boolean isHaveSecondPart() {
        return true;
    }

    @Override
    protected boolean isButtonsSecondPart() {
        return true;
    }

    @Override
    protected int getSecondNumAnswers() {
        // The option count for the second part is read from the inherited secondAnswers list each
        // time this is called, so it follows whatever that list holds at that moment.
        return secondAnswers.size();
    }

    @Override
    protected String getFirstEventName() {
        // The name is requested for Locale.ENGLISH rather than the current locale, so the
        // analytics key does not change with the device language.
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q19_event1);
    }

    @Override
    protected String getSecondEventName() {
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q19_event2);
    }

    @Override
    protected boolean isStretchButtonsToSingleLine() {
        return true;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_SCHOOL_TYPE;
    }

    @Override
    protected PointsEvent.PointsEvents getSecondPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_SCHOOL_PUBLIC_PRIVATE;
    }

}
