/*
 * Supplies the fixed content and settings for one school-matcher question by overriding hooks of
 * SchoolMatcherQuestionFragment: the title, image, info and hint text, the UNDERGRADUATE_INSTITUTE
 * data type and the points event tied to it. Its only behaviour of its own widens the
 * auto-complete field after the superclass has set it up.
 */
package com.EvmeVan.ui.recommendationtool;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ7Fragment extends SchoolMatcherQuestionFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q7_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.uni;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q7_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.UNDERGRADUATE_INSTITUTE;
    }

    @Override
    protected String getHint() {
        return getString(R.string.sm_q7_hint);
    }

    @Override
    protected void initAutoCompleteSelector(View view) {
        // Runs the shared setup first, then edits the layout params the field already holds
        // instead of building new ones.
        super.initAutoCompleteSelector(view);
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)view.findViewById(R.id.auto_complete_text_view);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) autoCompleteTextView.getLayoutParams();
        layoutParams.width = ViewGroup.MarginLayoutParams.MATCH_PARENT;
        // Margins are passed through convertToPixels, 5 on each side, so the field spans its
        // parent less those margins.
        layoutParams.leftMargin = LtgUtilities.convertToPixels(5);
        layoutParams.rightMargin = LtgUtilities.convertToPixels(5);
        // Setting the edited params back is what makes Android apply the new width and margins.
        autoCompleteTextView.setLayoutParams(layoutParams);

    }

    @Override
    protected String getFirstEventName() {
        return LtgUtilities.translate(this.getActivity(), Locale.ENGLISH, R.string.sm_q7_event1);
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_UNDERGRADUATE_INSTITUTE;
    }
}
