/*
 * Drives one screen of a step-by-step questionnaire. Subclasses override the hook methods that
 * return null, false or 0 to choose the answer type, texts, input widget, optional second part,
 * selection limits and analytics and points names. Each part's options come from AppGeneralData
 * rows of its type. Past answers come from a process-wide map of UserExtraInfo records, and only
 * active records count. While the user edits, choices live in userAnswers and secondUserAnswers,
 * and the host activity's Next button is shown or hidden as a part gains or loses an answer. The
 * host later calls confirm, sendEvents and addPoints to write the choices back, log them and award
 * points.
 */
package com.EvmeVan.ui.recommendationtool;

import android.app.DatePickerDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.util.LtgUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Base class for the questionnaire screens. A subclass must at least return a non-null
 * getDataType(), because loading and confirming call ordinal() on it without a null check. Every
 * per-part list below is indexed in step with its options, so index i in the titles, values and
 * options lists always refers to the same answer.
 */
public class SchoolMatcherQuestionFragment extends Fragment {
    // static maps
    public final static HashMap<Integer, HashMap<Object, UserExtraInfo>> userExtraInfoMap = new HashMap<>();

    {
        // This instance initializer runs for every new fragment but reads the table only while the
        // map is empty. After the first fill the map holds at least one key per enum constant, so
        // later instances skip the load.
        if (userExtraInfoMap.isEmpty()){
            ArrayList<UserExtraInfo> userExtraInfoList = UserExtraInfo.table.getAll();
            for (UserExtraInfo userExtraInfo : userExtraInfoList){
                // Records are grouped by the type value of the item they reference. Lookups
                // elsewhere use GeneralDataType ordinals, so these values must equal the ordinals
                // for stored answers to be found.
                int type = userExtraInfo.info_item.get().type.getValue();
                if (!userExtraInfoMap.containsKey(type)){
                    userExtraInfoMap.put(type,new HashMap<Object, UserExtraInfo>());
                }
                // The inner key is the referenced item's id. confirmFirstPart and
                // confirmSecondPart look up answer values against these keys with containsKey to
                // decide between reusing a record and creating one.
                userExtraInfoMap.get(type).put(userExtraInfo.info_item.getId(), userExtraInfo);
            }
            // Adds an empty inner map for every type that has no stored record. After this, get()
            // for any enum ordinal returns a map rather than null, which the confirm methods and
            // loadSecondUserAnswers depend on.
            for (AppGeneralData.GeneralDataType type : AppGeneralData.GeneralDataType.values()){
                if (!userExtraInfoMap.containsKey(type.ordinal())){
                    userExtraInfoMap.put(type.ordinal(),new HashMap<Object, UserExtraInfo>());
                }
            }
        }
    }
    
    /**
     * Option rows for the first part, in the sort order that initAnswersLists sets. answerTitles
     * and answerValues are built from these rows in the same order.
     */
    protected ArrayList<AppGeneralData> answers = new ArrayList<>();
    protected ArrayList<AppGeneralData> secondAnswers = new ArrayList<>();
    protected ArrayList<String> answerTitles = new ArrayList<>();
    protected ArrayList<Object> answerValues = new ArrayList<>();
    protected ArrayList<String> secondAnswerTitles = new ArrayList<>();
    protected ArrayList<Object> secondAnswerValues = new ArrayList<>();
    /**
     * Values picked for the first part. For button, checkbox, picker and auto-complete inputs
     * these are entries of answerValues. The seek bar stores an Integer, and the date picker
     * stores the result of LtgUtilities.getUtcDate.
     */
    ArrayList<Object> userAnswers = new ArrayList<>();
    ArrayList<Object> secondUserAnswers = new ArrayList<>();
    /**
     * Tracks whether the seek bar's value label has been coloured and filled yet. It becomes true
     * on the first drag or when a saved value is restored, so later drags only move the label.
     */
    private boolean seekBarChanged = false;

    public SchoolMatcherQuestionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_school_matcher_question, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both the option lists and the restored answers must be ready before the init methods
        // below, which fill widgets from the lists and mark the restored choices.
        initAnswersLists();
        loadPrevUserAnswers();

        ((TextView) view.findViewById(R.id.question_title)).setText(getTitle());
        // INVISIBLE rather than GONE keeps the icon's space, so the layout stays the same with or
        // without an icon.
        if (getImageId() != null) {
            ((ImageView) view.findViewById(R.id.question_icon)).setImageResource(getImageId());
        }
        else {
            view.findViewById(R.id.question_icon).setVisibility(View.INVISIBLE);
        }
        // The first part uses exactly one input. The flags are tested in this order, so if a
        // subclass sets two flags the earlier one wins, and auto-complete is used when none is
        // set.
        if (isSelectButtons()) {
            initSelectButtons(view);
        }
        else if (isDatePicker()) {
            initDatePickerDialog(view);
        }
        else if (isCheckBoxes()) {
            initCheckBoxes(view);
        }
        else if (isPickerDialogBox()) {
            initPickerDialogBox(view);
        }
        else if (isSeekBar()) {
            initSeekBar(view);
        }
        else {
            initAutoCompleteSelector(view);
        }
        // The second part starts hidden. It is shown right away only when a first-part answer was
        // restored; otherwise the selection handlers reveal it with showView once the first answer
        // is picked.
        if (isHaveSecondPart()) {
            getView().findViewById(R.id.question_part2).setVisibility(View.INVISIBLE);
            if (userAnswers.size()>0) {
                getView().findViewById(R.id.question_part2).setVisibility(View.VISIBLE);
            }
            if (getSecondTitle() != null) {
                view.findViewById(R.id.question_title2).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.question_title2)).setText(getSecondTitle());
            }
            // initSeekBar and initSelectButtons read these same flags to pick the second-part
            // widgets and answer lists. The selector dialog is used when neither flag is set.
            if (isSeekBarSecondPart()) {
                initSeekBar(view);
            }
            else if (isButtonsSecondPart()) {
                initSelectButtons(view);
            }
            else {
                initSelectorDialogBox(view);
            }
        }
    }

    /**
     * Restores both parts from the static map. The order has no effect because each part fills its
     * own list.
     */
    protected void loadPrevUserAnswers() {
        loadFirstUserAnswers();
        if (isHaveSecondPart()) {
            loadSecondUserAnswers();
        }
    }

    /**
     * Adds only records whose is_active is true. Their order follows HashMap iteration, not the
     * option order, so code reading userAnswers.get(0) relies on single-answer questions holding
     * just one entry.
     */
    protected void loadFirstUserAnswers() {
        HashMap<Object, UserExtraInfo> userExtraInfoHash = userExtraInfoMap.get(getDataType().ordinal());
        if (userExtraInfoHash != null) {
            for (UserExtraInfo userExtraInfo : userExtraInfoHash.values()){
                if ((userExtraInfo.is_active).getValue()) {
                    userAnswers.add(userExtraInfo.info_item.getId());
                }
            }
        }
    }

    /**
     * The map lookup is used as returned. The initializer's second loop supplies an empty map for
     * every enum type.
     */
    protected void loadSecondUserAnswers() {
        HashMap<Object, UserExtraInfo> userExtraInfoHash = userExtraInfoMap.get(getSecondDataType().ordinal());
        for (UserExtraInfo userExtraInfo : userExtraInfoHash.values()){
            if ((userExtraInfo.is_active).getValue()) {
                secondUserAnswers.add(userExtraInfo.info_item.getId());
            }
        }
    }

    /**
     * Tells from the stored records, not the in-memory answers, whether this screen was completed.
     * It returns true only if the first type has an active record and, when a second part exists,
     * the second type has one too. Example: first part {A active}, second part {X inactive} gives
     * false.
     */
    public boolean isFinished() {
        HashMap<Object, UserExtraInfo> results = userExtraInfoMap.get(getDataType().ordinal());
        if (results == null){
            return false;
        }
        if (results.size() == 0) {
            return false;
        }
        // The method stops at the first active first-part record. The second-part check does not
        // depend on which record that is, so it runs at most once.
        for (UserExtraInfo value : results.values()){
            if (value.is_active.getValue()) {
                if (isHaveSecondPart()) {
                    HashMap<Object, UserExtraInfo> secondResults = userExtraInfoMap.get(getSecondDataType().ordinal());
                    if (secondResults == null){
                        return false;
                    }
                    if (secondResults.size() == 0) {
                        return false;
                    }
                    for (UserExtraInfo secondValue : secondResults.values()){
                        if (secondValue.is_active.getValue()) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Options are sorted by the order column and then by the title in the user's language, so ties
     * in order fall back to alphabetical. Any language other than the two Chinese variants sorts
     * by the English title.
     */
    protected void initAnswersLists() {
        User.Language language = UserInfo.getInstance().getLanguage();
        DbElement.DbField orderField = AppGeneralData.table.getFields().title_english;
        if (language == User.Language.SIMPLIFIED_CHINESE) {
            orderField = AppGeneralData.table.getFields().title_simplified_chinese;
        }
        if (language == User.Language.TRADITIONAL_CHINESE) {
            orderField = AppGeneralData.table.getFields().title_traditional_chinese;
        }
        DbElement.DbField[] orderFields = new DbElement.DbField[]{AppGeneralData.table.getFields().order,orderField};
        if (getDataType() != null) {
            // Each option's title and id are added at the same position as its row. That alignment
            // is what lets indexOf on a value find its title, button or checkbox.
            answers = AppGeneralData.table.addOrder(orderFields).getBy(AppGeneralData.table.getFields().type,getDataType().ordinal());
            for (AppGeneralData answer : answers){
                answerTitles.add(answer.getTitle());
                answerValues.add(answer.getId().getValue());
            }
        }
        // Second-part options are built only when the subclass supplies a second type, and
        // secondAnswers stays an empty list otherwise.
        if (getSecondDataType() != null) {
            secondAnswers = AppGeneralData.table.addOrder(orderFields).getBy(AppGeneralData.table.getFields().type,getSecondDataType().ordinal());
            for (AppGeneralData answer : secondAnswers){
                secondAnswerTitles.add(answer.getTitle());
                secondAnswerValues.add(answer.getId().getValue());
            }
        }
    }

    /**
     * Each of these defaults means "not used". A subclass overrides only the hooks its question
     * needs.
     */
    protected AppGeneralData.GeneralDataType getDataType() {
        return null;
    }
    protected AppGeneralData.GeneralDataType getSecondDataType() {
        return null;
    }
    protected String getQuestionInfoText(){
        return null;
    }
    /**
     * This is the most first-part answers allowed. Checkbox questions default to one per option,
     * so every box can be ticked; every other input allows one answer.
     */
    protected int getNumAnswers() {
        if (isCheckBoxes()) {
            return answerTitles.size();
        }
        return 1;
    }
    /**
     * The most second-part answers allowed. It is compared with the selection size in
     * initSelectButtons, selectButton and the selector dialog listener.
     */
    protected int getSecondNumAnswers() {
        return 1;
    }
    protected String getTitle() {
        return null;
    }
    protected String getHint(){
        return null;
    }
    protected String getSecondHint(){
        return null;
    }
    protected String getSecondTitle() {
        return null;
    }
    /**
     * The seek bar's progress runs from 0 to getMaxValue() - getMinValue(), and
     * getCurrentSeekBarValue adds the minimum back. Example: min 16 and max 30 give a bar maximum
     * of 14, and progress 4 reads as 20.
     */
    protected int getMinValue() {
        return 0;
    }
    protected int getMaxValue() {
        return 0;
    }
    protected Integer getImageId() {
        return null;
    }
    protected boolean isSelectButtons() {
        return false;
    }
    protected boolean isStretchButtons() {
        return false;
    }
    protected boolean isStretchButtonsToSingleLine() {
        return false;
    }
    protected boolean isSeekBar() {
        return false;
    }
    protected boolean isButtonsSecondPart() {
        return false;
    }
    protected boolean isSeekBarSecondPart() {
        return false;
    }
    protected boolean isDatePicker(){
        return false;
    }
    protected boolean isPickerDialogBox() {
        return false;
    }
    protected boolean isCheckBoxes() {
        return false;
    }
    protected boolean isHaveSecondPart() {
        return false;
    }


    /**
     * Stacks the buttons of the active section in one column. Each button is 300 by 50 (passed
     * through LtgUtilities.convertToPixels), and every button after the first is placed BELOW the
     * one before it with a 10 gap. This needs each child to have a view id, and it touches every
     * child, not just those with titles.
     */
    protected void stretchSelectButtons(View view) {
        RelativeLayout selectButtonsSection = (RelativeLayout) view.findViewById(R.id.selectButtonsSection);
        if (isButtonsSecondPart()) {
            selectButtonsSection = (RelativeLayout) view.findViewById(R.id.selectButtonsSection2);
        }
        for (int i = 0; i < selectButtonsSection.getChildCount(); i++) {
            Button currentButton = (Button) selectButtonsSection.getChildAt(i);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LtgUtilities.convertToPixels(300), LtgUtilities.convertToPixels(50));
            if (i > 0) {
                params.topMargin = LtgUtilities.convertToPixels(10);
                params.addRule(RelativeLayout.BELOW, selectButtonsSection.getChildAt(i-1).getId());
            }
            currentButton.setLayoutParams(params);
        }
    }

    /**
     * Lines up one button per option in a row, 93 wide each, every one after the first placed at
     * the END_OF its left neighbour with a 10 gap. It loops over the title count, so the layout
     * must hold at least that many buttons.
     */
    protected void stretchButtonsToSingleLine(View view) {
        ArrayList<String> currentAnswerTitles = answerTitles;
        RelativeLayout selectButtonsSection = (RelativeLayout) view.findViewById(R.id.selectButtonsSection);
        if (isButtonsSecondPart()) {
            currentAnswerTitles = secondAnswerTitles;
            selectButtonsSection = (RelativeLayout) view.findViewById(R.id.selectButtonsSection2);
        }
        for (int i = 0; i < currentAnswerTitles.size(); i++) {
            Button currentButton = (Button) selectButtonsSection.getChildAt(i);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LtgUtilities.convertToPixels(93), LtgUtilities.convertToPixels(50));
            params.topMargin = 0;
            if (i > 0) {
                params.leftMargin = LtgUtilities.convertToPixels(10);
                params.addRule(RelativeLayout.END_OF, selectButtonsSection.getChildAt(i - 1).getId());
            }
            currentButton.setLayoutParams(params);
        }
    }

    /**
     * The dialog is created once when the view is set up and reused on every tap. The text view
     * keeps showing the hint until an answer is set.
     */
    protected void initPickerDialogBox(View view) {
        final PickerDialogFragment dialog = getPickerDialog();
        final TextView dialogButton = (TextView) view.findViewById(R.id.custom_dialog_button);
        dialogButton.setVisibility(View.VISIBLE);
        dialogButton.setHint(getHint());
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show(getActivity().getFragmentManager(), "dialog");
            }
        });
        // Restores the saved answer's title. The stored value must still be one of the current
        // options, because indexOf returns -1 otherwise and get(-1) throws.
        if (userAnswers.size() > 0) {
            dialogButton.setText(answerTitles.get(answerValues.indexOf(userAnswers.get(0))));
        }
    }

    /**
     * The dialog receives the title list; its callback returns a position in that list, which also
     * indexes answerValues.
     */
    protected PickerDialogFragment getPickerDialog() {
        return new PickerDialogFragment(getDialogTitle(), answerTitles, getPickerDialogListener());
    }

    protected PickerDialogListener getPickerDialogListener(){
        return new PickerDialogListener();
    }

    /**
     * Declared as an inner class so its callback can reach this fragment's lists and view.
     * Subclasses may supply their own through getPickerDialogListener.
     */
    public class PickerDialogListener {
        /**
         * Single-choice handler. It shows the picked title on the button and keeps only that
         * option's value. getView() must be non-null, so the callback is only valid while the
         * fragment's view exists.
         */
        void onPickerItemSelected(int answerIndex) {
            TextView dialogButton = (TextView) getView().findViewById(R.id.custom_dialog_button);
            dialogButton.setText(answerTitles.get(answerIndex));
            // The first choice reveals the second part or Next; later choices only replace the
            // stored answer.
            if (userAnswers.isEmpty()) {
                if (isHaveSecondPart()){
                    LtgUtilities.showView(getView().findViewById(R.id.question_part2));
                    if(secondUserAnswers.size() > 0) {
                        showNextButton();
                    }
                }
                else {
                    showNextButton();
                }
            }
            // The list is cleared and refilled after the emptiness check above. Doing it before
            // would make every choice look like the first one.
            userAnswers.clear();
            userAnswers.add(answerValues.get(answerIndex));
        }
    }

    /**
     * Fills the first or second button section. For each title it shows the matching child button,
     * labels it and binds a click to that option's value. Children beyond the title count keep the
     * visibility set by the layout.
     */
    protected void initSelectButtons(View view) {
        ArrayList<String> currentAnswerTitles = answerTitles;
        ArrayList<Object> currentAnswerValues = answerValues;
        ArrayList<Object> currentUserAnswers = userAnswers;
        ArrayList<AppGeneralData> currentAnswers = answers;
        int numAnswers = getNumAnswers();
        RelativeLayout selectButtonsSection = (RelativeLayout) view.findViewById(R.id.selectButtonsSection);
        if (isButtonsSecondPart()) {
            currentAnswerTitles = secondAnswerTitles;
            currentAnswerValues = secondAnswerValues;
            currentUserAnswers = secondUserAnswers;
            currentAnswers = secondAnswers;
            numAnswers = getSecondNumAnswers();
            selectButtonsSection = (RelativeLayout) view.findViewById(R.id.selectButtonsSection2);
        }
        // Buttons need their text before the stretch layouts run, which only change size and
        // position.
        selectButtonsSection.setVisibility(View.VISIBLE);
        for (int i = 0; i < currentAnswerTitles.size(); i++) {
            Button currentButton = ((Button) selectButtonsSection.getChildAt(i));
            currentButton.setVisibility(View.VISIBLE);
            currentButton.setText(currentAnswerTitles.get(i));
            final Object userAnswer = currentAnswerValues.get(i);
            currentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(v, userAnswer);
                }
            });
        }
        if (isStretchButtons()) {
            stretchSelectButtons(view);
        }
        if (isStretchButtonsToSingleLine()) {
            stretchButtonsToSingleLine(view);
        }
        // Marks restored answers as selected. A child's index is its option's index because the
        // loop above labelled the buttons in option order.
        if (currentUserAnswers.size() > 0) {
            String specialAnswerEnumValue = getSpecialSingleValue();
            boolean isSpecialAnswerSelected = false;
            // specialAnswerIndex keeps its 0 default unless isSpecialAnswerSelected is set, and it
            // is read only in that case.
            int specialAnswerIndex = 0;
            for (Object userAnswer : currentUserAnswers) {
                int index = currentAnswerValues.indexOf(userAnswer);
                String value = null;
                if (specialAnswerEnumValue != null) {
                    // enum_value is read only when the subclass defines an exclusive answer.
                    // Without one, value stays null and the exclusive check below never matches.
                    value = currentAnswers.get(index).enum_value.getValue();
                }
                selectButtonsSection.getChildAt(index).setSelected(true);

                if (specialAnswerEnumValue != null && value != null && value.equals(specialAnswerEnumValue)) {
                    isSpecialAnswerSelected = true;
                    specialAnswerIndex = index;
                }
            }
            // At the cap on a multi-answer question, unselected buttons are disabled. Example:
            // numAnswers 3 with three restored answers greys out every other button. Single-answer
            // questions keep all buttons enabled, so a tap can switch the choice.
            if (currentUserAnswers.size() == numAnswers && numAnswers != 1) {
                // disable all the other buttons
                for (int i = 0; i < selectButtonsSection.getChildCount(); i++) {
                    if (!selectButtonsSection.getChildAt(i).isSelected()) {
                        setEnable(selectButtonsSection.getChildAt(i), false);
                    }
                }
            }
            if (isSpecialAnswerSelected) {
                // disable all the other buttons
                for (int i = 0; i < selectButtonsSection.getChildCount(); i++) {
                    if (i != specialAnswerIndex) {
                        setEnable(selectButtonsSection.getChildAt(i), false);
                    }
                }
            }
        }
    }

    /**
     * Click handler for either button section. It chooses among three cases: toggling the
     * exclusive special answer, deselecting a normal answer, or selecting a normal answer. The
     * same part flag as initSelectButtons decides which lists and section it edits.
     */
    protected void selectButton(View buttonView, Object answerValue) {
        ArrayList<Object> currentAnswerValues = answerValues;
        ArrayList<Object> currentUserAnswers = userAnswers;
        ArrayList<AppGeneralData> currentAnswers = answers;
        int numAnswers = getNumAnswers();
        RelativeLayout selectButtonsSection = (RelativeLayout) getView().findViewById(R.id.selectButtonsSection);
        if (isButtonsSecondPart()) {
            currentAnswerValues = secondAnswerValues;
            currentUserAnswers = secondUserAnswers;
            currentAnswers = secondAnswers;
            numAnswers = getSecondNumAnswers();
            selectButtonsSection = (RelativeLayout) getView().findViewById(R.id.selectButtonsSection2);
        }
        // Finds the option's position so its row's enum_value can be compared with the exclusive
        // marker.
        int index = currentAnswerValues.indexOf(answerValue);
        String enumValue = null;
        if (getSpecialSingleValue() != null) {
            enumValue = currentAnswers.get(index).enum_value.getValue();
        }
        // The exclusive answer may only be chosen alone. It is compared by enum_value, not by id.
        if (enumValue != null && enumValue.equals(getSpecialSingleValue())) {
            // selected answer
            if (!buttonView.isSelected()) {
                // Choosing the exclusive answer disables every button and then re-enables this
                // one. Other buttons keep their selected state but are left out of the answer
                // list. Example: with A and B selected, choosing S makes the answers [S] while A
                // and B stay visibly selected.
                buttonView.setSelected(true);
                for (int i = 0; i < selectButtonsSection.getChildCount(); i++) {
                    setEnable(selectButtonsSection.getChildAt(i), false);
                }
                setEnable(buttonView, true);
                currentUserAnswers.clear();
                currentUserAnswers.add(answerValue);
                // A second part is revealed only when these buttons belong to the first part. Next
                // is shown only once both parts have an answer.
                if (isHaveSecondPart() && !isButtonsSecondPart()){
                    LtgUtilities.showView(getView().findViewById(R.id.question_part2));
                    if(secondUserAnswers.size() > 0) {
                        showNextButton();
                    }
                }
                else {
                    showNextButton();
                }
            } else {
                // Deselecting the exclusive answer re-enables the other buttons and rebuilds the
                // answers from those still marked selected. In the example above, deselecting S
                // gives back [A, B].
                buttonView.setSelected(false);
                currentUserAnswers.clear();
                for (int i = 0; i < selectButtonsSection.getChildCount(); i++) {
                    if (i != index) {
                        setEnable(selectButtonsSection.getChildAt(i), true);
                        if (selectButtonsSection.getChildAt(i).isSelected()) {
                            currentUserAnswers.add(currentAnswerValues.get(i));
                        }
                    }
                }
                // Once the last answer is gone, the second part fades out over 300, is then set
                // INVISIBLE, and Next is hidden.
                if (currentUserAnswers.isEmpty()) {
                    if (isHaveSecondPart() && !isButtonsSecondPart()){
                        LtgUtilities.hideView(getView().findViewById(R.id.question_part2),300, new LtgUtilities.LtgCallback() {
                            @Override
                            public void done() {
                                getView().findViewById(R.id.question_part2).setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    hideNextButton();
                }

            }
        } else {
            // In single-answer mode, tapping the selected button does nothing, so an answer can
            // only be replaced, not cleared.
            if (buttonView.isSelected()) {
                if (numAnswers > 1) {
                    currentUserAnswers.remove(answerValue);
                    buttonView.setSelected(false);
                    if (currentUserAnswers.isEmpty()) {
                        if (isHaveSecondPart() && !isButtonsSecondPart()){
                            LtgUtilities.hideView(getView().findViewById(R.id.question_part2),300,new LtgUtilities.LtgCallback() {
                                @Override
                                public void done() {
                                    getView().findViewById(R.id.question_part2).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                        hideNextButton();
                    }
                    // Removing one answer brings the count below the cap, so every button is
                    // enabled again.
                    for (int i = 0; i < selectButtonsSection.getChildCount(); i++) {
                        setEnable(selectButtonsSection.getChildAt(i), true);
                    }
                }
            } else {
                // The emptiness check comes before the add below, so only the first selection
                // reveals the second part or shows Next.
                if (currentUserAnswers.isEmpty()) {
                    if (isHaveSecondPart() && !isButtonsSecondPart()){
                        LtgUtilities.showView(getView().findViewById(R.id.question_part2));
                        if(secondUserAnswers.size() > 0) {
                            showNextButton();
                        }
                    }
                    else {
                        showNextButton();
                    }
                }
                // Single-answer mode works like a radio group: every selection is cleared, then
                // only the tapped button is marked and stored.
                if (numAnswers == 1) {
                    for (int i = 0; i < selectButtonsSection.getChildCount(); i++) {
                        selectButtonsSection.getChildAt(i).setSelected(false);
                    }
                    buttonView.setSelected(true);
                    currentUserAnswers.clear();
                    currentUserAnswers.add(answerValue);
                } else {
                    buttonView.setSelected(true);
                    currentUserAnswers.add(answerValue);
                    // Reaching the cap disables the unselected buttons. Example: numAnswers 2 with
                    // one answer stored; a second tap brings the size to 2 and greys the rest.
                    if (currentUserAnswers.size() == numAnswers) {
                        for (int i = 0; i < selectButtonsSection.getChildCount(); i++) {
                            if (!selectButtonsSection.getChildAt(i).isSelected()) {
                                setEnable(selectButtonsSection.getChildAt(i), false);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Sets up the first- or second-part seek bar along with its floating value label. A released
     * drag stores getCurrentSeekBarValue as the only answer for that part.
     */
    protected void initSeekBar(View view) {
        View seekBarSection;
        if (isSeekBarSecondPart()) {
            seekBarSection = view.findViewById(R.id.seek_bar_section2);
        }
        else {
            seekBarSection = view.findViewById(R.id.seek_bar_section);
        }
        // The bar, the label and the answer list all follow the same part flag, so they always
        // belong to the same part.
        final SeekBar seekBar = (SeekBar) (isSeekBarSecondPart() ? view.findViewById(R.id.seek_bar2) : view.findViewById(R.id.seek_bar));
        final TextView seekBarValue = (TextView) (isSeekBarSecondPart() ? view.findViewById(R.id.seek_bar_value2) : view.findViewById(R.id.seek_bar_value));
        final ArrayList<Object> currentUserAnswers = (isSeekBarSecondPart() ? secondUserAnswers : userAnswers);
        seekBarSection.setVisibility(View.VISIBLE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates only for drags. Programmatic setProgress calls, such as the restore
                // below, come in with fromUser false and are handled by the posted runnable
                // instead.
                if (fromUser) {
                    Rect thumbRect = seekBar.getThumb().getBounds();
                    // Moves the label with the thumb. It is offset from the thumb's left edge by a
                    // quarter of the label's own width.
                    seekBarValue.setX(thumbRect.left + seekBarValue.getWidth() / 4);
                    seekBarValue.setText(getCurrentSeekBarValue(seekBar).toString());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The first touch switches the label to its active colour and shows a value. Later
                // touches leave the colour alone.
                if (!seekBarChanged) {
                    seekBarValue.setTextColor(getResources().getColor(R.color.light));
                    seekBarValue.setText(getCurrentSeekBarValue(seekBar).toString());
                }
                seekBarChanged = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Next is shown on every release. The chosen number, as an Integer, replaces
                // whatever answer this part had.
                showNextButton();
                int age = getCurrentSeekBarValue(seekBar);
                currentUserAnswers.clear();
                currentUserAnswers.add(age);
            }
        });
        Rect thumbRect = seekBar.getThumb().getBounds();
        seekBarValue.setX(thumbRect.left + seekBarValue.getWidth() / 4);
        // The range is set before the restored progress so the value is not clamped to an earlier
        // maximum.
        seekBar.setMax(getMaxValue() - getMinValue());
        if (currentUserAnswers.size() > 0) {
            seekBarChanged = true;
            // The stored value is read through its text form, so any object whose toString is an
            // integer works. Example: stored 20 with min 16 gives progress 4.
            int value = Integer.parseInt(currentUserAnswers.get(0).toString()) - getMinValue();
            seekBar.setProgress(value);
            // Deferred to run after the current setup finishes, so the label is placed from the
            // thumb bounds after the restored progress is applied. The change listener does not do
            // this for non-user changes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Rect thumbRect = seekBar.getThumb().getBounds();
                    seekBarValue.setX(thumbRect.left + seekBarValue.getWidth() / 4);
                    seekBarValue.setTextColor(getResources().getColor(R.color.light));
                    seekBarValue.setText(getCurrentSeekBarValue(seekBar).toString());
                }
            }, 0);

        }

    }

    /**
     * Text field whose drop-down lists the option titles. Only picking an item from the list sets
     * an answer; typed text that is never picked leaves userAnswers empty.
     */
    protected void initAutoCompleteSelector(View view) {
        final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.auto_complete_text_view);
        autoCompleteTextView.setVisibility(View.VISIBLE);
        autoCompleteTextView.setHint(getHint());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, answerTitles);
        // A threshold of 1 makes suggestions appear after a single typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the soft keyboard. onItemClick triggers this by calling
                // clearFocus after a pick.
                if (!hasFocus) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch clears the current answer and text and hides Next, so the user must
                // pick again. Returning false lets the field still handle the touch itself, for
                // example to take focus.
                userAnswers.clear();
                autoCompleteTextView.setText("");
                hideNextButton();
                // The drop-down opens 200 after the touch rather than at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoCompleteTextView.showDropDown();
                    }
                }, 200);
                return false;
            }
        });
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (userAnswers.isEmpty()) {
                    // With a second part, choosing here reveals it, and Next is shown only when
                    // the second part already has an answer.
                    if (isHaveSecondPart()){
                        LtgUtilities.showView(getView().findViewById(R.id.question_part2));
                        if(secondUserAnswers.size() > 0) {
                            showNextButton();
                        }
                    }
                    else {
                        showNextButton();
                    }
                }
                // The picked title is mapped back to its value through answerTitles. If two
                // options share a title, indexOf always returns the first of them.
                String userAnswerTitle = (String) parent.getItemAtPosition(position);
                int answerIndex = answerTitles.indexOf(userAnswerTitle);
                userAnswers.clear();
                userAnswers.add(answerValues.get(answerIndex));
                autoCompleteTextView.clearFocus();
            }
        });
        // Restores the saved answer's title. As with the picker, the value must be among the
        // current options.
        if (userAnswers.size() > 0) {
            String title = answerTitles.get(answerValues.indexOf(userAnswers.get(0)));
            autoCompleteTextView.setText(title);
        }

    }

    /**
     * Month-and-year picker. Its Calendar is shared by every dialog opened from this field, so
     * each dialog opens at the last picked or restored month. Before any choice it opens at the
     * first day of next month.
     */
    protected void initDatePickerDialog(View view) {
        final EditText editTextDate = (EditText) view.findViewById(R.id.date_picker);
        editTextDate.setVisibility(View.VISIBLE);
        editTextDate.setHint(getHint());
        final Calendar calender= Calendar.getInstance();
        // Captured before the Calendar is moved forward, so the earliest selectable date is the
        // moment this view was set up.
        final long currentTime = calender.getTimeInMillis();
        // Uses the default locale's abbreviated month name and a four-digit year.
        final SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
        calender.add(Calendar.MONTH, 1);
        calender.set(Calendar.DAY_OF_MONTH,1);
        if(userAnswers.size() > 0) {
            // Reads year and month from the first two dash-separated fields before any "T" in the
            // stored text. The month has 1 subtracted to get Calendar's zero-based month, and the
            // day is set to 1.
            String [] dateString = userAnswers.get(0).toString().split("T")[0].split("-");
            int year = Integer.parseInt(dateString[0]);
            int monthOfYear = Integer.parseInt(dateString[1]) - 1;
            calender.set(year, monthOfYear,1);
            editTextDate.setText(sdf.format(calender.getTime()));
        }
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Display Selected date in textbox
                        calender.set(year, monthOfYear,dayOfMonth);
                        // Only year, month and day are set, so the stored time keeps the time of
                        // day the Calendar had when this view was set up.
                        String selectedDate = sdf.format(calender.getTime());
                        editTextDate.setText(selectedDate);
                        showNextButton();
                        userAnswers.clear();
                        // The stored answer is LtgUtilities.getUtcDate applied to the picked
                        // Calendar time, which is what the restore code above splits on "T" and
                        // "-".
                        userAnswers.add(LtgUtilities.getUtcDate(calender.getTime()));
                    }
                }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DATE));
                DatePicker datePicker = dpd.getDatePicker();
                // The system "day" spinner, when present, is hidden so only month and year are
                // picked. dayOfMonth in onDateSet is whatever the picker already held.
                View daySpinner = datePicker.findViewById(getResources().getSystem().getIdentifier("day", "id", "android"));
                if (daySpinner != null) {
                    daySpinner.setVisibility(View.GONE);
                }
                // Limits the picker to dates from now up to five years ahead.
                dpd.getDatePicker().setMinDate(currentTime);
                Calendar maxDate = Calendar.getInstance();
                maxDate.add(Calendar.YEAR, 5);
                dpd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                dpd.show();
            }
        });
    }

    /**
     * Second-part multi-select shown through a selector dialog. The text view shows the hint until
     * answers exist, then a summary.
     */
    protected void initSelectorDialogBox(View view) {
        final SelectorDialogFragment selectorDialogFragment = getSelectorDialog();
        view.findViewById(R.id.selector_section).setVisibility(View.VISIBLE);
        final TextView textView = ((TextView) view.findViewById(R.id.selector_button));
        textView.setHint(getSecondHint());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectorDialogFragment.show(getActivity().getFragmentManager(), "selectorDialog");
            }
        });
        // A copy is passed because onSelectorConfirm first clears secondUserAnswers and then adds
        // from its argument. Passing the list itself would empty it. This call only writes the
        // restored summary text.
        ArrayList<Object> cloneList = (ArrayList<Object>) secondUserAnswers.clone();
        selectorDialogFragment.getSelectorDialogListener().onSelectorConfirm(cloneList);
    }

    /**
     * The dialog receives the parallel second-part titles and values and the current second-part
     * answers.
     */
    protected SelectorDialogFragment getSelectorDialog() {
       return new SelectorDialogFragment(getSelectorTitle(), secondAnswerTitles, secondAnswerValues, secondUserAnswers, getSelectorDialogListener());
    }

    protected SelectorDialogListener getSelectorDialogListener(){
        return new SelectorDialogListener();
    }

    /**
     * Callbacks for the second-part selector dialog. onSelectorDialogCreated must run before
     * onSelectorItemSelected, because only it sets selectorDialogView. Choices reach
     * secondUserAnswers only through onSelectorConfirm.
     */
    public class SelectorDialogListener {
        /**
         * The summary text shows this many titles at most.
         */
        protected final int NUM_TITLES_TO_SHOW = 3;
        public View selectorDialogView;
        /**
         * Applies the same limits as the button sections when the dialog opens. At or over the
         * cap, unchecked boxes are disabled. If the saved exclusive answer is present, every other
         * box is disabled; it is expected to be the only answer, so checking the first entry is
         * enough.
         */
        protected void onSelectorDialogCreated(View view) {
            selectorDialogView = view;
            final LinearLayout layoutList = ((LinearLayout)selectorDialogView.findViewById(R.id.answer_list));
            // The checkboxes are expected to follow the order of secondAnswerValues, since their
            // positions are used as option indexes here and below.
            if (secondUserAnswers.size() >= getSecondNumAnswers()) {
                for (int i = 0; i < layoutList.getChildCount(); i++) {
                    if (!((CheckBox) layoutList.getChildAt(i)).isChecked()) {
                        setCheckboxEnable(((CheckBox) layoutList.getChildAt(i)), false);
                    }
                }
            }
            if (getSpecialSingleValue() != null && secondUserAnswers.size() > 0) {
                Object answerValue = secondUserAnswers.get(0);
                int index = secondAnswerValues.indexOf(answerValue);
                String enumValue = secondAnswers.get(index).enum_value.getValue();
                if (enumValue != null && enumValue.equals(getSpecialSingleValue())) {
                    for (int i = 0; i < layoutList.getChildCount(); i++) {
                        if (i != index) {
                            setCheckboxEnable((CheckBox) layoutList.getChildAt(i), false);
                        }
                    }
                }
            }
        }

        /**
         * Updates only the dialog's working list selectedAnswers and the enabled state of the
         * boxes. Checking the exclusive answer replaces the list with it alone; unchecking it
         * rebuilds the list from the boxes still checked.
         */
        protected void onSelectorItemSelected(final ArrayList<Object> selectedAnswers, final Object answerValue, boolean isChecked) {
            final LinearLayout layoutList = ((LinearLayout)selectorDialogView.findViewById(R.id.answer_list));
            int index = secondAnswerValues.indexOf(answerValue);
            String enumValue = secondAnswers.get(index).enum_value.getValue();
            if (getSpecialSingleValue() != null && enumValue != null && enumValue.equals(getSpecialSingleValue())) {
                if (isChecked){
                    showNextButton();
                    for (int i = 0; i < layoutList.getChildCount(); i++) {
                        if (i != index) {
                            // Always passes false in this branch, so every other box is disabled
                            // while the exclusive answer is checked.
                            setCheckboxEnable((CheckBox) layoutList.getChildAt(i), !isChecked);
                        }
                    }
                    selectedAnswers.clear();
                    selectedAnswers.add(answerValue);
                }
                else{
                    // Other boxes may still be checked from before the exclusive answer was
                    // chosen. They are re-enabled and collected again, and if none is checked,
                    // Next is hidden.
                    selectedAnswers.clear();
                    for (int i = 0; i < layoutList.getChildCount(); i++) {
                        if (i != index) {
                            CheckBox currentCheckBox = (CheckBox) layoutList.getChildAt(i);
                            setCheckboxEnable(currentCheckBox, true);
                            if (currentCheckBox.isChecked()) {
                                selectedAnswers.add(secondAnswerValues.get(i));
                            }
                        }
                    }
                    if (selectedAnswers.isEmpty()) {
                        hideNextButton();
                    }
                }
            } else {
                // This branch neither adds nor removes answerValue, so its emptiness and cap
                // checks see selectedAnswers exactly as the caller passes it.
                if (!isChecked) {
                    if (selectedAnswers.isEmpty()) {
                        hideNextButton();
                    }
                    // After an uncheck the count is below the cap, so every box is enabled again.
                    for (int i = 0; i < layoutList.getChildCount(); i++) {
                        setCheckboxEnable((CheckBox) layoutList.getChildAt(i), true);
                    }
                } else {
                    showNextButton();
                    if (selectedAnswers.size() >= getSecondNumAnswers()) {
                        for (int i = 0; i < layoutList.getChildCount(); i++) {
                            if (!((CheckBox) layoutList.getChildAt(i)).isChecked()) {
                                setCheckboxEnable(((CheckBox) layoutList.getChildAt(i)), false);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Commits the dialog's selection as the second-part answers and writes the summary. Next
         * is not shown or hidden here.
         */
        protected void onSelectorConfirm(ArrayList<Object> selectedAnswers) {
            secondUserAnswers.clear();
            secondUserAnswers.addAll(selectedAnswers);
            final TextView textView = ((TextView) getView().findViewById(R.id.selector_button));
            String[] titles = new String[secondUserAnswers.size()];
            for (int i = 0; i < secondUserAnswers.size(); ++i) {
                int index = secondAnswerValues.indexOf(secondUserAnswers.get(i));
                titles[i] = (secondAnswerTitles.get(index));
            }
            // Titles are sorted in String order, which is case-sensitive, so the summary does not
            // follow the option order.
            Arrays.sort(titles);
            if (secondUserAnswers.size() > NUM_TITLES_TO_SHOW) {
                titles = Arrays.copyOfRange(titles, 0, NUM_TITLES_TO_SHOW);
            }
            // Keeps up to three titles joined by ", " and adds "..." when more were chosen.
            // Example: five answers titled A to E show "A, B, C...", and no answers give an empty
            // text, which brings back the hint.
            String textToShow = Arrays.toString(titles).replace("[", "").replace("]", "");
            if (secondUserAnswers.size() > NUM_TITLES_TO_SHOW) {
                textToShow = textToShow + "...";
            }
            textView.setText(textToShow);
        }
        
        /**
         * Disabled boxes also get a grey text colour, since setEnabled alone may not change how
         * they look.
         */
        protected void setCheckboxEnable(CheckBox checkBox, boolean isEnabled) {
            if (isEnabled) {
                checkBox.setEnabled(true);
                checkBox.setTextColor(getResources().getColor(R.color.signup_text));
            } else {
                checkBox.setEnabled(false);
                checkBox.setTextColor(getResources().getColor(R.color.light_gray));
            }
        }
    }

    protected String getSelectorTitle(){
        return null;
    }
    protected String getDialogTitle(){
        return null;
    }
    /**
     * Persists the first part and then, if present, the second part, each as its own set of
     * UserExtraInfo records.
     */
    public void confirm(){
        confirmFirstPart();
        if (isHaveSecondPart()) {
            confirmSecondPart();
        }
    }

    /**
     * Sends one analytics event per chosen answer, always with the option's English title whatever
     * the display language. Each answer must appear in its part's value list for the lookup to
     * work.
     */
    public void sendEvents(){
        for (Object userAnswer : userAnswers){
            int index = answerValues.indexOf(userAnswer);
            String answerValue = answers.get(index).title_english.getValue();
            new AnalyticsEvent("School Matcher").set(getFirstEventName(), answerValue).send();
        }
        if (isHaveSecondPart()) {
            for (Object userAnswer : secondUserAnswers){
                int index = secondAnswerValues.indexOf(userAnswer);
                String answerValue = secondAnswers.get(index).title_english.getValue();
                new AnalyticsEvent("School Matcher").set(getSecondEventName(), answerValue).send();
            }
        }
    }

    /**
     * Sends a single quit event. With two parts the names are joined by one backslash (the Java
     * literal holds an escaped backslash).
     */
    public void sendQuitEvents(){
        String eventValue = getFirstEventName();
        if (isHaveSecondPart()) {
            eventValue = eventValue + "" + "\\" + "" + getSecondEventName();
        }
        new AnalyticsEvent("School Matcher").set("Quit Screen", eventValue).send();
    }

    /**
     * Awards the subclass's points event once per part, both for the current user's uuid.
     */
    public void addPoints(){
        PointsSystem.getInstance().addPointsEvent(getFirstPointsEvent(), User.singleton.get().uuid.getValue());
        if (isHaveSecondPart()) {
            PointsSystem.getInstance().addPointsEvent(getSecondPointsEvent(), User.singleton.get().uuid.getValue());
        }
    }

    protected PointsEvent.PointsEvents getFirstPointsEvent() {
        return null;
    }
    protected PointsEvent.PointsEvents getSecondPointsEvent() {
        return null;
    }
    protected String getFirstEventName() {
        return "";
    }
    protected String getSecondEventName() {
        return "";
    }
    /**
     * Every existing record of this type is first marked inactive and stamped with this device and
     * the current UTC time. Then records for chosen answers are turned back on and new records are
     * created for answers never stored. Example: stored {A, B} and chosen {B, C} leave A inactive,
     * B active and C newly added.
     */
    protected void confirmFirstPart() {
        HashMap<Object, UserExtraInfo> prevResults = userExtraInfoMap.get(getDataType().ordinal());
        for (UserExtraInfo userExtraInfo : prevResults.values()){
            userExtraInfo.is_active.set(false);
            userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
            userExtraInfo.client_creation_date.set(LtgUtilities.getUtcDate());
        }
        HashMap<Object, UserExtraInfo> newResults = new HashMap<>();
        for (Object userAnswer : userAnswers){
            if (prevResults.containsKey(userAnswer)) {
                prevResults.get(userAnswer).is_active.set(true);
            }
            else{
                UserExtraInfo userExtraInfo = new UserExtraInfo();
                userExtraInfo.info_item.setId(userAnswer);
                userExtraInfo.is_active.set(true);
                userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
                userExtraInfo.client_creation_date.set(LtgUtilities.getUtcDate());
                newResults.put(userAnswer,userExtraInfo);
            }
        }
        // Every existing record is saved again, not just the changed ones, because each was
        // re-stamped above.
        if (!prevResults.isEmpty()) {
            ArrayList<UserExtraInfo> listToSave = new ArrayList(prevResults.values());
            UserExtraInfo.table.save(listToSave);
        }
        // New records are added to the table and merged into the static map. The next screen,
        // isFinished and a later confirm then see them without reloading.
        ArrayList<UserExtraInfo> listToAdd = new ArrayList(newResults.values());
        UserExtraInfo.table.addAll(listToAdd);
        prevResults.putAll(newResults);
    }

    /**
     * Same steps as confirmFirstPart for the second part's type and secondUserAnswers.
     */
    protected void confirmSecondPart() {
        HashMap<Object, UserExtraInfo> prevResults = userExtraInfoMap.get(getSecondDataType().ordinal());
        for (UserExtraInfo userExtraInfo : prevResults.values()){
            userExtraInfo.is_active.set(false);
            userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
            userExtraInfo.client_creation_date.set(LtgUtilities.getUtcDate());
        }
        HashMap<Object, UserExtraInfo> newResults = new HashMap<>();
        // check if results exists - active or not
        for (Object userAnswer : secondUserAnswers){
            if (prevResults.containsKey(userAnswer)) {
                prevResults.get(userAnswer).is_active.set(true);
            }
            else{
                UserExtraInfo userExtraInfo = new UserExtraInfo();
                userExtraInfo.info_item.setId(userAnswer);
                userExtraInfo.is_active.set(true);
                userExtraInfo.device_uuid.set(LtgApp.ANDROID_UID);
                userExtraInfo.client_creation_date.set(LtgUtilities.getUtcDate());
                newResults.put(userAnswer,userExtraInfo);
            }
        }
        if (!prevResults.isEmpty()) {
            ArrayList<UserExtraInfo> listToSave = new ArrayList(prevResults.values());
            UserExtraInfo.table.save(listToSave);
        }
        ArrayList<UserExtraInfo> listToAdd = new ArrayList(newResults.values());
        UserExtraInfo.table.addAll(listToAdd);
        prevResults.putAll(newResults);
    }

    /**
     * Restores ticks and limits first, then attaches the change listeners. If the order were
     * reversed, each restoring setChecked would run setCheckBox and add the restored value to
     * userAnswers a second time.
     */
    protected void initCheckBoxes(View view) {
        RelativeLayout checkBoxesSection = (RelativeLayout) view.findViewById(R.id.checkBoxesSection);
        checkBoxesSection.setVisibility(View.VISIBLE);
        boolean isSpecialAnswerSelected = false;
        String specialAnswerEnumValue = getSpecialSingleValue();
        int specialAnswerIndex = 0;
        for (Object userAnswer : userAnswers) {
            // The checkboxes follow option order, so an answer's index in answerValues is its
            // box's position.
            int index = answerValues.indexOf(userAnswer);
            ((CheckBox) checkBoxesSection.getChildAt(index)).setChecked(true);
            String enumValue = answers.get(index).enum_value.getValue();
            if (specialAnswerEnumValue != null && enumValue != null && enumValue.equals(specialAnswerEnumValue)) {
                isSpecialAnswerSelected = true;
                specialAnswerIndex = index;
            }
        }
        // With the default getNumAnswers, which equals the number of options, this only fires once
        // every box is ticked. A subclass with a lower limit greys out the remaining boxes.
        if (userAnswers.size() == getNumAnswers()) {
            for (int i = 0; i < checkBoxesSection.getChildCount(); i++) {
                if (!((CheckBox) checkBoxesSection.getChildAt(i)).isChecked()) {
                    setEnable(checkBoxesSection.getChildAt(i), false);
                }
            }
        }
        if (isSpecialAnswerSelected) {
            // disable all the other checkboxes
            for (int i = 0; i < checkBoxesSection.getChildCount(); i++) {
                CheckBox currentCheckBox = (CheckBox) checkBoxesSection.getChildAt(i);
                if (i != specialAnswerIndex) {
                    setEnable(currentCheckBox, false);
                }
            }
        }

        // Labels and shows one box per option and binds each box to its option's value.
        for (int i = 0; i < answerTitles.size(); i++) {
            CheckBox currentCheckBox = (CheckBox) checkBoxesSection.getChildAt(i);
            currentCheckBox.setVisibility(View.VISIBLE);
            currentCheckBox.setText(answerTitles.get(i));
            final Object answerValue = answerValues.get(i);

            currentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setCheckBox((CheckBox)buttonView,answerValue,isChecked);
                }
            });
        }
    }
    /**
     * Tick handler for first-part checkboxes. It follows the same rules as selectButton: the
     * exclusive answer stands alone, the first answer reveals the second part or Next, the last
     * removed answer hides them, and reaching getNumAnswers greys out the unticked boxes.
     */
    protected void setCheckBox(CheckBox checkBox, Object userAnswerValue, boolean isChecked) {
        RelativeLayout checkBoxesSection = (RelativeLayout) getView().findViewById(R.id.checkBoxesSection);
        int index = answerValues.indexOf(userAnswerValue);
        CheckBox currentCheckBox;
        String enumValue = answers.get(index).enum_value.getValue();
        // In the exclusive case, boxes ticked earlier stay ticked but disabled, and unticking the
        // exclusive box gathers them back into userAnswers.
        if (getSpecialSingleValue() != null && enumValue != null && enumValue.equals(getSpecialSingleValue())) {
            if (isChecked){
                for (int i = 0; i < checkBoxesSection.getChildCount(); i++) {
                    setEnable(checkBoxesSection.getChildAt(i), false);
                }
                // selected answer
                setEnable(checkBox, true);
                userAnswers.clear();
                userAnswers.add(userAnswerValue);
                if (isHaveSecondPart()){
                    LtgUtilities.showView(getView().findViewById(R.id.question_part2));
                    if(secondUserAnswers.size() > 0) {
                        showNextButton();
                    }
                }
                else {
                    showNextButton();
                }
            }
            else{
                userAnswers.clear();
                for (int i = 0; i < checkBoxesSection.getChildCount(); i++) {
                    if (i != index) {
                        currentCheckBox = (CheckBox) checkBoxesSection.getChildAt(i);
                        setEnable(currentCheckBox, true);
                        if (currentCheckBox.isChecked()) {
                            userAnswers.add(answerValues.get(i));
                        }
                    }
                }
                if (userAnswers.isEmpty()) {
                    if (isHaveSecondPart()){
                        LtgUtilities.hideView(getView().findViewById(R.id.question_part2),300,new LtgUtilities.LtgCallback() {
                            @Override
                            public void done() {
                                getView().findViewById(R.id.question_part2).setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    hideNextButton();
                }
            }


        } else {
            if (!isChecked) {
                // Removes the value by equality. A smaller count is below the cap, so every box is
                // enabled again.
                userAnswers.remove(userAnswerValue);
                if (userAnswers.isEmpty()) {
                    if (isHaveSecondPart()){
                        LtgUtilities.hideView(getView().findViewById(R.id.question_part2),300,new LtgUtilities.LtgCallback() {
                            @Override
                            public void done() {
                                getView().findViewById(R.id.question_part2).setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    hideNextButton();
                }
                for (int i = 0; i < checkBoxesSection.getChildCount(); i++) {
                    setEnable(checkBoxesSection.getChildAt(i), true);
                }
            } else {
                // Checked before the add, so only the first tick reveals the second part or shows
                // Next.
                if (userAnswers.isEmpty()) {
                    if (isHaveSecondPart()){
                        LtgUtilities.showView(getView().findViewById(R.id.question_part2));
                        if(secondUserAnswers.size() > 0) {
                            showNextButton();
                        }
                    }
                    else {
                        showNextButton();
                    }
                }
                userAnswers.add(userAnswerValue);
                if (userAnswers.size() == getNumAnswers()) {
                    for (int i = 0; i < checkBoxesSection.getChildCount(); i++) {
                        if (!((CheckBox) checkBoxesSection.getChildAt(i)).isChecked()) {
                            setEnable(checkBoxesSection.getChildAt(i), false);
                        }
                    }
                }
            }
        }
    }
    /**
     * enum_value that marks an exclusive option, one that must be the only answer in its part.
     * With the default null, every option behaves normally.
     */
    protected String getSpecialSingleValue() {
        return null;
    }
    /**
     * Greys out a disabled view by drawing it at 30% opacity, and restores full opacity when
     * enabling.
     */
    protected void setEnable(View view, boolean isEnabled) {
        view.setEnabled(isEnabled);
        if (isEnabled) {
            view.setAlpha(1);
        } else {
            view.setAlpha(0.3f);
        }
    }
    /**
     * Turns progress back into the answer range. Example: min 16 with progress 4 gives 20.
     */
    protected Integer getCurrentSeekBarValue(SeekBar seekBar) {
        return getMinValue() + seekBar.getProgress();
    }
    /**
     * The Next button belongs to the host activity, so the fragment must be attached. Its enabled
     * state doubles as its visibility flag, so the slide-in plays only when the button goes from
     * disabled to enabled, and repeated calls do nothing.
     */
    protected void showNextButton() {
        if (!getActivity().findViewById(R.id.next_button).isEnabled()) {
            (getActivity().findViewById(R.id.next_button)).setEnabled(true);
            LtgUtilities.showFromBottom(getActivity().findViewById(R.id.next_button));
        }
    }
    /**
     * Mirror of showNextButton: it disables the button and slides it out only when it is enabled,
     * so repeated calls do nothing.
     */
    protected void hideNextButton() {
        if (getActivity().findViewById(R.id.next_button).isEnabled()) {
            getActivity().findViewById(R.id.next_button).setEnabled(false);
            LtgUtilities.hideToBottom(getActivity().findViewById(R.id.next_button));
        }
    }
}
