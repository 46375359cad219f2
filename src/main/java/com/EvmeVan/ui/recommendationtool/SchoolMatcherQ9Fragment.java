/*
 * Supplies the work-experience question and adds a row of icons, one per answer, that grow with
 * the answer's index. The current choice is shown at full opacity and the other icons are dimmed.
 * onViewCreated builds the row from answerTitles and the stored userAnswers after the superclass
 * has built the view. selectButton later fades only the icons of the new and previous choices,
 * looking each icon up by its answer's index in answerValues.
 */
package com.EvmeVan.ui.recommendationtool;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.util.LtgUtilities;

import java.util.Locale;

public class SchoolMatcherQ9Fragment extends SchoolMatcherQuestionFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays -1 when nothing is answered or the stored answer is not in answerValues, so every
        // icon starts dimmed.
        int userAnswerIndex = -1;
        if (userAnswers.size() > 0) {
            userAnswerIndex = answerValues.indexOf(userAnswers.get(0));
        }
        LinearLayout iconsContainer = (LinearLayout) view.findViewById(R.id.icons_container);

        // One icon per answer, growing in size; unselected icons are dimmed
        for (int i = answerTitles.size() - 1; i >= 0; i--) {
            // Size grows by 6 per answer while the top margin shrinks by 3, so size plus twice the
            // margin stays 50; with five answers, i = 4 gives size 44 and margin 3, and i = 0
            // gives size 20 and margin 15.
            int size = LtgUtilities.convertToPixels(20 + i * 6);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.topMargin = LtgUtilities.convertToPixels((30-i*6)/2 );
            // A zero-length animation from 0.3 to 0.3 with fill-after holds the icon at 30%
            // opacity at once; the chosen icon skips it.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 0.3f);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            if (i == answerTitles.size() - 1) {
                // The largest icon reuses the layout's question_icon view instead of a new one.
                ImageView imageView = (ImageView) view.findViewById(R.id.question_icon);
                if (i != userAnswerIndex) {
                    imageView.startAnimation(alphaAnimation);
                }
                imageView.setLayoutParams(layoutParams);
            } else {
                ImageView imageView = new ImageView(getActivity());
                layoutParams.rightMargin = LtgUtilities.convertToPixels(10);
                layoutParams.bottomMargin = LtgUtilities.convertToPixels(10);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageResource(getImageId());
                if (userAnswerIndex != i) {
                    imageView.startAnimation(alphaAnimation);
                }
                // Inserting at index 0 while i counts down leaves child i as the icon for answer
                // i, which selectButton's lookup depends on.
                iconsContainer.addView(imageView, 0);
            }
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q9_title);
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.bag;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q9_info);
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.WORK_EXPERIENCE;
    }

    @Override
    protected boolean isSelectButtons() {
        return true;
    }

    @Override
    protected String getFirstEventName() {
        return LtgUtilities.translate(this.getActivity(), Locale.ENGLISH, R.string.sm_q9_event1);
    }

    @Override
    protected void selectButton(View button, Object value) {
        // Read before the superclass call so the earlier answer can be compared with the new one
        // afterwards.
        Object prevValue = null;
        if (userAnswers.size() > 0) {
            prevValue = userAnswers.get(0);
        }
        super.selectButton(button, value);
        int userAnswerIndex = answerValues.indexOf(value);
        // Re-selecting the same answer starts no animation.
        if ((prevValue == null) || (!value.equals(prevValue))) {
            LinearLayout iconsContainer = (LinearLayout) this.getView().findViewById(R.id.icons_container);
            for (int i = 0; i < iconsContainer.getChildCount(); i++) {
                ImageView imageView = (ImageView) iconsContainer.getChildAt(i);
                AlphaAnimation alphaAnimation;
                // Over 300 ms the new choice fades up from 30% and the previous one fades back
                // down; other icons keep their state.
                if (i == userAnswerIndex) {
                    alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
                    alphaAnimation.setDuration(300);
                    alphaAnimation.setFillAfter(true);
                    imageView.startAnimation(alphaAnimation);
                } else if ((prevValue != null) && (answerValues.indexOf(prevValue) == i)) {
                    alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
                    alphaAnimation.setDuration(300);
                    alphaAnimation.setFillAfter(true);
                    imageView.startAnimation(alphaAnimation);
                }
            }
        }
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_WORK_EXPERIENCE;
    }

}
