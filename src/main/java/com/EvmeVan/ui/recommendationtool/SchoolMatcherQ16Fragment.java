/*
 * Asks for a preferred world region with a picker and, only when the chosen region's enum value is
 * "US", a second part where states are chosen in a selector dialog. The picker listener replaces
 * userAnswers and toggles the states part and the next button, and the selector listener replaces
 * secondUserAnswers and relabels its button. answers, answerValues and answerTitles are parallel
 * lists, as are their second counterparts, so indexOf maps an answer value back to its item.
 * isFinished reads saved rows in userExtraInfoMap, while confirm and sendEvents read the in-memory
 * answers and need a region in userAnswers.
 */
package com.EvmeVan.ui.recommendationtool;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class SchoolMatcherQ16Fragment extends SchoolMatcherQuestionFragment {

    /**
     * Used both as the selector title's number and as the second part's answer count, so the two
     * stay in step.
     */
    private static final int MAX_NUM_STATES = 5;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts hidden and is shown when a saved region exists; the check below hides it again
        // unless that region is "US".
        getView().findViewById(R.id.question_part2).setVisibility(View.INVISIBLE);
        if (userAnswers.size() > 0) {
            getView().findViewById(R.id.question_part2).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.divider).setVisibility(View.GONE);
        initSelectorDialogBox(view);
        if (userAnswers.size() > 0) {
            // The saved value must be one of answerValues, because indexOf returns -1 otherwise
            // and answers.get then fails.
            int chosenFirstAnswerIndex = answerValues.indexOf(userAnswers.get(0));
            // the states part is only shown for a US answer
            if (!answers.get(chosenFirstAnswerIndex).enum_value.getValue().equals("US")) {
                getView().findViewById(R.id.question_part2).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.sm_q16_title);
    }

    @Override
    public boolean isFinished() {
        // Rows are keyed by data type ordinal; a missing or empty WORLD_REGION map means no region
        // is saved.
        HashMap<Object, UserExtraInfo> results = userExtraInfoMap.get(getDataType().ordinal());
        if (results == null || results.size() == 0) {
            return false;
        }
        // The first active region row decides the result: a non-US region finishes the question,
        // while "US" also needs an active STATE row. With no active region row the result is
        // false; for example, an active "US" row with only inactive STATE rows also returns false.
        for (UserExtraInfo row : results.values()) {
            if (row.is_active.getValue()) {
                if (row.info_item.get().enum_value.getValue().equals("US")) {
                    results = userExtraInfoMap.get(getSecondDataType().ordinal());
                    if (results == null || results.size() == 0) {
                        return false;
                    }
                    for (UserExtraInfo row2 : results.values()) {
                        if (row2.is_active.getValue()) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return PointsEvent.PointsEvents.SCHOOL_MATCHER_REGION;
    }

    @Override
    protected AppGeneralData.GeneralDataType getDataType() {
        return AppGeneralData.GeneralDataType.WORLD_REGION;
    }

    @Override
    protected AppGeneralData.GeneralDataType getSecondDataType() {
        return AppGeneralData.GeneralDataType.STATE;
    }

    @Override
    protected boolean isPickerDialogBox() {
        return true;
    }

    @Override
    protected PickerDialogListener getPickerDialogListener() {
        return new PickerDialogListener() {
            @Override
            protected void onPickerItemSelected(int position) {
                TextView dialogButton = (TextView) getView().findViewById(R.id.custom_dialog_button);
                dialogButton.setText(answerTitles.get(position));
                // isFirstAnswer is set when a region was already chosen before this pick, and
                // wasUsAnswer is set when that earlier region was "US".
                boolean isFirstAnswer = false;
                boolean wasUsAnswer = false;
                boolean isNextAnswerUs = false;
                if (!userAnswers.isEmpty()) {
                    isFirstAnswer = true;
                    int chosenFirstAnswerIndex = answerValues.indexOf(userAnswers.get(0));
                    String enumValue = answers.get(chosenFirstAnswerIndex).enum_value.getValue();
                    if (enumValue != null && enumValue.equals("US")) {
                        wasUsAnswer = true;
                    }
                    // The earlier region is read before clearing, since userAnswers holds only one
                    // region at a time.
                    userAnswers.clear();
                }
                userAnswers.add(answerValues.get(position));

                String enumValue = answers.get(position).enum_value.getValue();
                if (enumValue != null && enumValue.equals("US")) {
                    isNextAnswerUs = true;
                }
                if (isNextAnswerUs) {
                    // Switching to the US with no states chosen yet hides the "next" button
                    if (isFirstAnswer && !wasUsAnswer && secondUserAnswers.isEmpty()) {
                        hideNextButton();
                    }
                    // Shows the states part on a first pick of "US" or on a switch to it from
                    // another region; picking "US" again leaves the part as it was.
                    if (!isFirstAnswer || !wasUsAnswer) {
                        LtgUtilities.showView(getView().findViewById(R.id.question_part2));
                    }
                } else {
                    // A first pick of a non-US region shows the next button; switching from one
                    // non-US region to another changes neither the button nor the states part.
                    if (!isFirstAnswer) {
                        showNextButton();
                    }
                    if (wasUsAnswer) {
                        LtgUtilities.hideView(getView().findViewById(R.id.question_part2));
                        // When leaving "US" with states already chosen, the next button is left as
                        // it was.
                        if (secondUserAnswers.isEmpty()) {
                            showNextButton();
                        }
                    }
                }
            }
        };
    }

    @Override
    protected SelectorDialogListener getSelectorDialogListener() {
        return new SelectorDialogListener() {
            @Override
            protected void onSelectorConfirm(ArrayList<Object> checked_items) {
                // The list is replaced, not merged, so states that were unchecked are dropped.
                secondUserAnswers.clear();
                secondUserAnswers.addAll(checked_items);
                TextView selectorButton = (TextView) getView().findViewById(R.id.selector_button);
                // we show only first three answers + 3 dots
                String statesStr[] = new String[secondUserAnswers.size()];
                for (int i = 0; i < secondUserAnswers.size(); i++) {
                    int answerIndex = secondAnswerValues.indexOf(secondUserAnswers.get(i));
                    String state = secondAnswers.get(answerIndex).enum_value.getValue();
                    // The NO_PREFERENCE item, or one without an enum value, is shown by its title;
                    // other items are shown by their enum value.
                    if (state == null || state.equals(getSpecialSingleValue())) {
                        statesStr[i] = secondAnswerTitles.get(answerIndex);
                    } else {
                        statesStr[i] = state;
                    }
                }
                // Sorting before trimming means the three labels shown are the first three
                // alphabetically, not the first three checked; for example, labels D, A, C, B show
                // as "A, B, C...".
                Arrays.sort(statesStr);
                if (secondUserAnswers.size() > 3) {
                    statesStr = Arrays.copyOfRange(statesStr, 0, 3);
                }
                // Arrays.toString joins the labels with ", " inside brackets, and both replace
                // calls strip every bracket, including any inside a title.
                String statesStrShow = Arrays.toString(statesStr);
                statesStrShow = statesStrShow.replace("[", "");
                statesStrShow = statesStrShow.replace("]", "");
                if (secondUserAnswers.size() > 3) {
                    statesStrShow += "...";
                }
                selectorButton.setText(statesStrShow);
            }
        };
    }

    @Override
    protected String getHint() {
        return getString(R.string.sm_q16_hint);
    }

    @Override
    protected String getSecondHint() {
        return getString(R.string.sm_q16_hint2);
    }

    @Override
    protected String getSelectorTitle() {
        // The title string receives MAX_NUM_STATES, which is 5, as its format argument.
        return getString(R.string.sm_q16_selector_title, MAX_NUM_STATES);
    }

    @Override
    protected String getSpecialSingleValue() {
        return "NO_PREFERENCE";
    }

    @Override
    protected int getSecondNumAnswers() {
        return MAX_NUM_STATES;
    }

    @Override
    protected Integer getImageId() {
        return R.drawable.world_location;
    }

    @Override
    protected String getQuestionInfoText() {
        return LtgApp.getInstance().getString(R.string.sm_q16_info);
    }

    @Override
    public void sendEvents() {
        int chosenFirstAnswerIndex = answerValues.indexOf(userAnswers.get(0));
        String enumValue = answers.get(chosenFirstAnswerIndex).enum_value.getValue();
        // If this is user choice isn't about US we only send one event.
        // If it is... We send event for each choice extra
        if (enumValue.equals("US")) {
            // Sends one event per chosen state, using that state's title_english; with "US" and no
            // states chosen, no event is sent.
            for (Object secondUserAnswer : secondUserAnswers) {
                int index = secondAnswerValues.indexOf(secondUserAnswer);
                String prefState = secondAnswers.get(index).title_english.getValue();
                new AnalyticsEvent("School Matcher")
                        .set(getFirstEventName(), prefState)
                        .send();
            }
        } else {
            // For other regions, the region's title_english is the only value sent.
            String answer = answers.get(chosenFirstAnswerIndex).title_english.getValue();
            new AnalyticsEvent("School Matcher")
                    .set(getFirstEventName(), answer)
                    .send();
        }
    }

    @Override
    public void confirm() {
        super.confirm(); // save the region
        int chosenFirstAnswerIndex = answerValues.indexOf(userAnswers.get(0));
        // States are confirmed only for "US"; for other regions, this method does not save
        // secondUserAnswers.
        if (answers.get(chosenFirstAnswerIndex).enum_value.getValue().equals("US")) {
            confirmSecondPart();
        }
    }

    @Override
    protected void loadPrevUserAnswers() {
        // Loads the region first and then the states, so both userAnswers and secondUserAnswers
        // hold the saved data.
        super.loadPrevUserAnswers();
        loadSecondUserAnswers();
    }

    @Override
    protected String getFirstEventName() {
        return LtgUtilities.translate(getActivity(), Locale.ENGLISH, R.string.sm_q16_event1);
    }

}
