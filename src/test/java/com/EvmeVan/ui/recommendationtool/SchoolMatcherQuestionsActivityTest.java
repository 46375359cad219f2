/*
 * Tests the school matcher questionnaire by driving its real widgets under Robolectric. launch()
 * builds the activity, and each helper acts on current(), the fragment picked by the activity's
 * stageIndex and questionIndex. After each action the main looper is idled, or settle() steps the
 * three stage pagers, so dialogs, fragment transactions and page scrolls finish before the next
 * check. Results are read from the local User, UserExtraInfo and PointsAudit tables, LocalStorage
 * and the test server. Tests seed earlier answers with saveAllAnswersBut, so that a launch resumes
 * at the first open question.
 */
package com.EvmeVan.ui.recommendationtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class SchoolMatcherQuestionsActivityTest extends MatcherTestCase {
    /**
     * Replaced by each launch and rotate; every helper reads it, so they only work after launch.
     */
    private SchoolMatcherQuestionsActivity activity;
    /**
     * Kept so that rotate can recreate the same activity as a configuration change does.
     */
    private ActivityController<SchoolMatcherQuestionsActivity> controller;

    @Test
    public void aFullRunSavesEachAnswerAwardsItsPointsFlushesAndOpensTheResults() throws Exception {
        launch();
        tap(R.id.selectButtonsSection, 1);                         // 1: Female ...
        seek(R.id.seek_bar2, 27);                                  //    ... aged 27
        next();
        pick(3);                                                   // 2: Canada
        next();
        pick(0);                                                   // 3: English
        next();
        // The title check confirms that three Next presses really moved to question 4.
        assertEquals(activity.getString(R.string.sm_q4_title), text(R.id.question_title));
        tap(R.id.selectButtonsSection, 0);                         // 4: Asian
        next();
        pick(1);                                                   // 5: A-
        next();
        tap(R.id.selectButtonsSection, 3);                         // 6: Engineering
        next();
        complete("Lake");                                          // 7: Lakeshore Institute of Technology
        next();
        tap(R.id.selectButtonsSection, 0);                         // 8: Bachelor's
        next();
        tap(R.id.selectButtonsSection, 2);                         // 9: 2 to 5 years
        next();
        tap(R.id.selectButtonsSection, 1);                         // 10: no military service
        next();
        // One year past the device clock's year keeps the date ahead; the later check matches only
        // the year-09- prefix, because the saved text also holds day and time.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        date(year, Calendar.SEPTEMBER);                            // 11: September next year
        next();
        tap(R.id.checkBoxesSection, 0);                            // 12: full time and online
        tap(R.id.checkBoxesSection, 2);
        next();
        tap(R.id.checkBoxesSection, 0);                            // 13: scholarships
        next();
        pick(2);                                                   // 14: data science
        next();
        pick(0);                                                   // 15: consulting
        next();
        pick(0);                                                   // 16: the US, which needs states
        // With the US picked, Next stays off until states are chosen.
        assertFalse(activity.findViewById(R.id.next_button).isEnabled());
        chooseStates(1, 3);                                        //     California, Massachusetts
        next();
        tap(R.id.checkBoxesSection, 0);                            // 17: computer science
        next();
        tap(R.id.checkBoxesSection, 0);                            // 18: small, urban
        tap(R.id.selectButtonsSection2, 0);
        next();
        tap(R.id.checkBoxesSection, 1);                            // 19: liberal arts, private
        tap(R.id.selectButtonsSection2, 1);
        next();
        tap(R.id.checkBoxesSection, 0);                            // 20: alumni network
        next();
        seek(R.id.seek_bar, 45000);                                // 21: $45,000
        assertEquals("$45,000", text(R.id.seek_bar_value));
        next();
        tap(R.id.checkBoxesSection, 1);                            // 22: very selective
        // On the last question, Next carries the done label.
        assertEquals(activity.getString(R.string.school_matcher_button_done), ((TextView) activity.findViewById(R.id.next_button)).getText().toString());
        next();

        User user = User.singleton.get();
        assertEquals(Integer.valueOf(User.Gender.Female.ordinal()), user.gender.getValue());
        assertEquals(Integer.valueOf(27), user.age.getValue());
        assertEquals(Boolean.FALSE, user.is_military_service.getValue());
        assertTrue(user.enrollment_date.getValue().startsWith(year + "-09-"));
        assertEquals(Integer.valueOf(45000), user.tuition.getValue());
        assertEquals(Integer.valueOf(User.InfoLevel.Premium.ordinal()), user.info_level.getValue());
        Set<String> saved = new HashSet<>();
        // The type is stored as an enum ordinal and mapped back by values(), giving keys such as
        // STATE:MA.
        for (UserExtraInfo info : UserExtraInfo.table.getBy(UserExtraInfo.table.getFields().is_active, true)) {
            saved.add(AppGeneralData.GeneralDataType.values()[info.info_item.get().type.getValue()] + ":" + info.info_item.get().enum_value.getValue());
        }
        // Because saved is a set, 23 counts distinct type and value pairs, not rows.
        assertEquals(23, saved.size());
        assertTrue(saved.contains("TEACHING_FORMAT:ONLINE") && saved.contains("STATE:MA") && saved.contains("UNDERGRADUATE_INSTITUTE:LAKESHORE") && saved.contains("SCHOOL_PUBLIC_PRIVATE:PRIVATE"));

        // every school matcher points event, each once
        ArrayList<Integer> events = new ArrayList<>();
        for (PointsAudit audit : PointsAudit.table.getAll()) {
            events.add(audit.event.get().event.getValue());
        }
        for (PointsEvent.PointsEvents event : PointsEvent.PointsEvents.values()) {
            if (event.name().startsWith("SCHOOL_MATCHER_")) {
                // Each matcher event must appear exactly once; events whose names lack the
                // SCHOOL_MATCHER_ prefix are not checked.
                assertEquals(event.name(), 1, events.stream().filter(e -> e == event.ordinal()).count());
            }
        }

        int userId = server.getUserId("ann@example.com");
        // Waits until the server holds all 23 extra-info rows and the tuition, which shows the
        // answers were flushed.
        waitFor(() -> server.getRows("userextrainfo", userId).size() == 23 && server.getRows("user", userId).get(0).optInt("tuition") == 45000);
        // Three seconds covers the finish screen's wait before the results screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolMatcherResultActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextWaitsForEveryPartAndAnExclusiveAnswerStandsAlone() throws Exception {
        launch();
        View nextButton = activity.findViewById(R.id.next_button);
        // Next starts disabled on the empty first question.
        assertFalse(nextButton.isEnabled());
        tap(R.id.selectButtonsSection, 1);
        // the age part opens, and Next waits for it
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.question_part2).getVisibility());
        assertFalse(nextButton.isEnabled());
        seek(R.id.seek_bar2, 30);
        assertTrue(nextButton.isEnabled());
        assertEquals(View.VISIBLE, nextButton.getVisibility());

        // question 12 (study format), the first one open
        activity.finish();
        saveAllAnswersBut(AppGeneralData.GeneralDataType.TEACHING_FORMAT, AppGeneralData.GeneralDataType.FINANCIAL_AID);
        launch();
        assertTrue(current() instanceof SchoolMatcherQ12Fragment);
        nextButton = activity.findViewById(R.id.next_button);
        ViewGroup boxes = (ViewGroup) current().getView().findViewById(R.id.checkBoxesSection);
        tap(R.id.checkBoxesSection, 0);                             // full time
        assertTrue(nextButton.isEnabled());
        // Index 3 is undecided; selecting it leaves it as the only answer and disables the other
        // boxes.
        tap(R.id.checkBoxesSection, 3);                             // undecided: the others are off
        assertEquals(1, current().userAnswers.size());
        assertFalse(boxes.getChildAt(0).isEnabled());
        // Clearing undecided restores the earlier full-time choice and re-enables the rest.
        tap(R.id.checkBoxesSection, 3);                             // full time comes back
        assertEquals(answer(AppGeneralData.GeneralDataType.TEACHING_FORMAT, "FULL_TIME").resource_uri.getValue(), current().userAnswers.get(0));
        assertTrue(boxes.getChildAt(1).isEnabled());
        tap(R.id.checkBoxesSection, 0);
        // With full time cleared, no box is chosen, so Next turns off.
        assertFalse(nextButton.isEnabled());
        tap(R.id.checkBoxesSection, 3);
        next();
        assertTrue(current() instanceof SchoolMatcherQ13Fragment);
        ArrayList<UserExtraInfo> formats = UserExtraInfo.table.getBy(UserExtraInfo.table.getFields().is_active, true);
        // Keeps only teaching-format rows; a single active UNDECIDED row shows that the earlier
        // full-time row did not stay active.
        formats.removeIf(info -> info.info_item.get().type.getValue() != AppGeneralData.GeneralDataType.TEACHING_FORMAT.ordinal());
        assertEquals(1, formats.size());
        assertEquals("UNDECIDED", formats.get(0).info_item.get().enum_value.getValue());
    }

    @Test
    public void theUsNeedsStatesOfWhichNoPreferenceStandsAloneAndFiveAreTheMost() throws Exception {
        // With world region and intended major open, the launch resumes at question 16.
        saveAllAnswersBut(AppGeneralData.GeneralDataType.WORLD_REGION, AppGeneralData.GeneralDataType.INTENDED_MAJOR);
        launch();
        assertTrue(current() instanceof SchoolMatcherQ16Fragment);
        View nextButton = activity.findViewById(R.id.next_button);
        pick(0);                                                    // the US
        assertFalse(nextButton.isEnabled());
        // Position 0 of the states list is no preference.
        chooseStates(0);                                            // no preference ...
        assertTrue(nextButton.isEnabled());
        assertEquals("No preference", text(R.id.selector_button));

        current().getView().findViewById(R.id.selector_button).performClick();
        idle();
        SelectorDialogFragment dialog = (SelectorDialogFragment) activity.getFragmentManager().findFragmentByTag("selectorDialog");
        ViewGroup states = (ViewGroup) dialog.getDialog().findViewById(R.id.answer_list);
        // While no preference is chosen, state rows such as position 1 are disabled.
        assertFalse(states.getChildAt(1).isEnabled());              // ... stands alone
        // Clearing no preference first frees the list; positions 1 to 5 then pick five states.
        states.getChildAt(0).performClick();
        for (int i = 1; i <= 5; i++) {
            states.getChildAt(i).performClick();
        }
        // With five states chosen, the no-preference row is disabled.
        assertFalse(states.getChildAt(0).isEnabled());              // five states are the most
        dialog.getDialog().findViewById(R.id.confirm_button).performClick();
        idle();
        // The selector shows the first three chosen codes followed by an ellipsis.
        assertEquals("CA, IL, MA...", text(R.id.selector_button));

        // Switching to Canada removes the need for states, so Next is enabled again.
        pick(1);                                                    // Canada after all: no states
        assertTrue(nextButton.isEnabled());
        next();
        assertTrue(current() instanceof SchoolMatcherQ17Fragment);
        Set<String> saved = new HashSet<>();
        for (UserExtraInfo info : UserExtraInfo.table.getBy(UserExtraInfo.table.getFields().is_active, true)) {
            saved.add(info.info_item.get().enum_value.getValue());
        }
        assertTrue(saved.contains("CANADA"));
        // The CA state row does not stay active once Canada replaces the US.
        assertFalse(saved.contains("CA"));
    }

    @Test
    public void aFirstPassAwardsPointsAndResumesAtTheFirstOpenQuestionAfterQuitting() throws Exception {
        launch();
        tap(R.id.selectButtonsSection, 0);
        seek(R.id.seek_bar2, 33);
        next();
        pick(2);
        next();
        // One matcher event each for gender, age and country after the first two questions.
        assertEquals(3, countPoints());                             // gender, age, country
        // Back opens the quit dialog, which quitClosesTheMatcher then confirms.
        activity.onBackPressed();
        idle();
        quitClosesTheMatcher();

        launch();
        // Questions 1 and 2 were saved, so the matcher resumes at question 3 with Next off.
        assertTrue(current() instanceof SchoolMatcherQ3Fragment);
        assertFalse(activity.findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void aRedoAwardsNoPointsAndResumesWhereItStopped() throws Exception {
        saveAllAnswersBut();
        // Stage 0 and question 0 in the redo keys make the seeded run start again at question 1.
        LocalStorage.getInstance().set(LocalStorage.SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_STAGE, 0);
        LocalStorage.getInstance().set(LocalStorage.SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_QUESTION, 0);
        int points = countPoints();
        launch();
        assertTrue(current() instanceof SchoolMatcherQ1Fragment);
        // Next is already enabled on question 1, because its answer was seeded.
        assertTrue(activity.findViewById(R.id.next_button).isEnabled());
        tap(R.id.selectButtonsSection, 0);                          // Male now
        next();
        // The second press passes question 2 without changing it.
        next();
        assertTrue(current() instanceof SchoolMatcherQ3Fragment);
        assertEquals(Integer.valueOf(User.Gender.Male.ordinal()), User.singleton.get().gender.getValue());
        // A redo adds no points rows.
        assertEquals(points, countPoints());
        activity.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        launch();
        // The redo resumes at question 3, where it was quit.
        assertTrue(current() instanceof SchoolMatcherQ3Fragment);
    }

    @Test
    public void quittingOnTheFinishScreenClosesTheMatcher() throws Exception {
        // Only selectivity is open, so the launch lands on question 22.
        saveAllAnswersBut(AppGeneralData.GeneralDataType.SELECTIVITY);
        launch();
        assertTrue(current() instanceof SchoolMatcherQ22Fragment);
        tap(R.id.checkBoxesSection, 0);
        next();                                                     // the finish screen waits 3 s
        activity.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theQuitDialogOutlivesARotation() throws Exception {
        launch();
        activity.onBackPressed();
        idle();
        // The quit dialog is open across the recreate, and quitClosesTheMatcher finds it as the
        // latest dialog.
        rotate();
        quitClosesTheMatcher();
    }

    @Test
    public void thePickerAndTheStatesSelectorOutliveARotation() throws Exception {
        saveAllAnswersBut(AppGeneralData.GeneralDataType.WORLD_REGION, AppGeneralData.GeneralDataType.INTENDED_MAJOR);
        launch();
        current().getView().findViewById(R.id.custom_dialog_button).performClick();
        idle();
        rotate();
        // After the rotation, no picker fragment is left under the tag dialog.
        assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
        // A fresh launch again needs the picker, and then the states selector is checked the same
        // way.
        launch();
        pick(0);
        current().getView().findViewById(R.id.selector_button).performClick();
        idle();
        rotate();
        assertNull(activity.getFragmentManager().findFragmentByTag("selectorDialog"));
    }

    private int countPoints() {
        int count = 0;
        for (PointsAudit audit : PointsAudit.table.getAll()) {
            // Relies on enum order: every matcher event sits at or after SCHOOL_MATCHER_GENDER, so
            // the test counts audits whose ordinal is that high or higher.
            if (audit.event.get().event.getValue() >= PointsEvent.PointsEvents.SCHOOL_MATCHER_GENDER.ordinal()) {
                count++;
            }
        }
        return count;
    }

    private SchoolMatcherQuestionsActivity launch() {
        // setup takes the activity through create, start and resume before the pagers are settled.
        controller = Robolectric.buildActivity(SchoolMatcherQuestionsActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Rebuilds the matcher as a rotation does. */
    private void rotate() {
        // recreate swaps in a new activity instance, so the field must be read again.
        controller.recreate();
        activity = controller.get();
        settle();
    }

    /** Confirms the quit dialog on screen, which must close the matcher. */
    private void quitClosesTheMatcher() {
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title makes sure the latest dialog is the quit dialog and not another one.
        assertEquals(activity.getString(R.string.school_matcher_quit), shadowOf(quit).getTitle().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Runs the looper for 1.5 s. Robolectric draws nothing, so the pagers' scrolls are stepped
     * here as drawing would step them.
     */
    private void settle() {
        for (int i = 0; i < 100; i++) {
            // Calling computeScroll after each 16 ms idle, instead of once at the end, lets a
            // scroll that spans many frames reach its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (int id : new int[]{R.id.school_matcher_stage1, R.id.school_matcher_stage2, R.id.school_matcher_stage3}) {
                activity.findViewById(id).computeScroll();
            }
        }
    }

    private SchoolMatcherQuestionFragment current() {
        // The stage's fragment array is indexed by questionIndex; stageIndex picks the stage.
        return activity.questionsFragments.get(activity.stageIndex)[activity.questionIndex];
    }

    private String text(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    private void next() {
        activity.findViewById(R.id.next_button).performClick();
        settle();
    }

    private void tap(int sectionId, int index) {
        ((ViewGroup) current().getView().findViewById(sectionId)).getChildAt(index).performClick();
    }

    private void seek(int seekBarId, int value) {
        SeekBar seekBar = (SeekBar) current().getView().findViewById(seekBarId);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        // Progress counts from the fragment's minimum, so value 27 with a minimum m sets progress
        // 27 − m.
        seekBar.setProgress(value - current().getMinValue());
        // The listener is called by hand in drag order: start, a change marked as from the user,
        // then stop. Code that reacts only to user changes or to the end of a drag therefore runs.
        listener.onProgressChanged(seekBar, seekBar.getProgress(), true);
        listener.onStopTrackingTouch(seekBar);
    }

    private void pick(int position) {
        current().getView().findViewById(R.id.custom_dialog_button).performClick();
        idle();
        // The idle lets the fragment transaction commit, so the picker can be found by its tag.
        PickerDialogFragment dialog = (PickerDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        shadowOf((ListView) dialog.getDialog().findViewById(R.id.item_list)).performItemClick(position);
        idle();
    }

    private void complete(String typed) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) current().getView().findViewById(R.id.auto_complete_text_view);
        field.setText(typed);
        // Waits for the filter to leave exactly one suggestion, so item 0 of the popup is that
        // school.
        waitFor(() -> field.getAdapter().getCount() == 1);
        field.showDropDown();
        idle();
        ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).performItemClick(0);
        idle();
    }

    private void date(int year, int month) {
        current().getView().findViewById(R.id.date_picker).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Day 1 of the given month; the month is Calendar's zero-based constant.
        dialog.updateDate(year, month, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void chooseStates(int... positions) {
        current().getView().findViewById(R.id.selector_button).performClick();
        idle();
        // The selector is found by its tag only after idling, as with the picker.
        SelectorDialogFragment dialog = (SelectorDialogFragment) activity.getFragmentManager().findFragmentByTag("selectorDialog");
        ViewGroup answers = (ViewGroup) dialog.getDialog().findViewById(R.id.answer_list);
        for (int position : positions) {
            // Positions are clicked in the order given, and the confirm button then applies them.
            answers.getChildAt(position).performClick();
        }
        dialog.getDialog().findViewById(R.id.confirm_button).performClick();
        idle();
    }
}
