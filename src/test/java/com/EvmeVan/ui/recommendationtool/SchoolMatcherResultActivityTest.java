/*
 * Robolectric tests of the school matcher's result screen. Each test stores matcher answers with
 * saveAnswer, starts the screen with launch, and reads result rows through row and name, which
 * force a layout so view holders exist. The first test checks the order of matched schools, the
 * recommended school written to the user singleton, adding a school with its rank, opening a
 * profile with matcher extras, and the redo menu item. The second checks how stored answers order
 * the results, and the third checks duplicate refusal and the path to the top schools list once
 * ten schools are chosen.
 */
package com.EvmeVan.ui.recommendationtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.schools.SchoolProfileActivity;
import com.EvmeVan.ui.schools.TopSchoolsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

public class SchoolMatcherResultActivityTest extends MatcherTestCase {
    /**
     * Reassigned by every launch, so a test can change stored answers, relaunch and read the new
     * screen.
     */
    private SchoolMatcherResultActivity activity;

    @Test
    public void showsTheSchoolsOfTheChosenStatesAddsOneOpensOneAndRedoes() {
        saveAnswer(AppGeneralData.GeneralDataType.WORLD_REGION, "US");
        saveAnswer(AppGeneralData.GeneralDataType.STATE, "CA");
        saveAnswer(AppGeneralData.GeneralDataType.STATE, "MA");
        saveAnswer(AppGeneralData.GeneralDataType.UNDERGRADUATE_GPA, "gpa_a_minus");
        launch();

        // The title is formatted with the number of chosen states, two here (CA and MA).
        assertEquals(activity.getString(R.string.school_matcher_find, 2), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Northfield University", name(0));
        assertEquals("Pacific Coast University", name(1));
        // The first listed school is also saved as the user's recommended school, compared by
        // resource URI.
        assertEquals("/api/v1/school/1/", User.singleton.get().recommended_school.getId());

        // Adding the second row's school writes an active UserSchool row; idle lets posted work
        // finish before the table is read.
        row(1).findViewById(R.id.school_matcher_add_button).performClick();
        idle();
        ArrayList<UserSchool> added = UserSchool.table.getBy(UserSchool.table.getFields().is_active, true);
        assertEquals(1, added.size());
        assertEquals("/api/v1/school/3/", added.get(0).school.getId());
        // It is the first school on an empty list, so its rank is 1.
        assertEquals(Integer.valueOf(1), added.get(0).rank.getValue());
        // After the add the row must hold a share view.
        assertNotNull(row(1).findViewById(R.id.school_matcher_share));

        // Tapping the row body rather than its add button opens the profile with the matcher flag
        // and the school as a parcelable extra.
        row(0).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("school_matcher_argument", false));
        assertEquals("/api/v1/school/1/", ((School) profile.getParcelableExtra("school_argument")).resource_uri.getValue());

        // Redo opens the questions and finishes this screen, so it isn't left on the back stack.
        shadowOf(activity).clickMenuItem(R.id.school_matcher_menu_redo);
        assertEquals(SchoolMatcherQuestionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void schoolsWithinTheScoreAndGpaComeFirstAndAnotherRegionMatchesByRegion() {
        // Two Texas schools that differ only in average score, so their order against each other
        // comes from the score alone.
        insertSchool(5, "Texas", "3.0", 340);
        insertSchool(6, "Texas", "3.0", 260);
        saveAnswer(AppGeneralData.GeneralDataType.WORLD_REGION, "US");
        saveAnswer(AppGeneralData.GeneralDataType.STATE, "CA");
        saveAnswer(AppGeneralData.GeneralDataType.STATE, "TX");
        saveAnswer(AppGeneralData.GeneralDataType.UNDERGRADUATE_GPA, "gpa_b");
        launch();
        // score and GPA, then GPA only (school 5), then the state only (Pacific Coast, GPA 3.4)
        assertEquals("School 6", name(0));
        assertEquals("School 5", name(1));
        assertEquals("Pacific Coast University", name(2));

        // The US region answer is deactivated rather than deleted; with CANADA saved next, only
        // one school remains in the results.
        UserExtraInfo us = UserExtraInfo.table.getBy(answer(AppGeneralData.GeneralDataType.WORLD_REGION, "US")).get(0);
        us.is_active.set(false);
        UserExtraInfo.table.save(us);
        saveAnswer(AppGeneralData.GeneralDataType.WORLD_REGION, "CANADA");
        // A second launch builds a new activity, so the list below reflects the changed answers.
        launch();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.school_result_list)).getAdapter().getItemCount());
        assertEquals("Maple Ridge University", name(0));
        // The recommended school follows the new first result.
        assertEquals("/api/v1/school/4/", User.singleton.get().recommended_school.getId());
    }

    @Test
    public void aDuplicateIsRefusedAndAnEleventhSchoolLeadsToTheTopSchools() {
        saveAnswer(AppGeneralData.GeneralDataType.WORLD_REGION, "CANADA");
        saveAnswer(AppGeneralData.GeneralDataType.UNDERGRADUATE_GPA, "gpa_a");
        launch();
        // the profile's add button hands the school back
        row(0).performClick();
        Intent added = new Intent().putExtra("school", School.table.getById("/api/v1/school/4/"));
        // receiveResult hands this screen the profile's RESULT_OK with the school extra, as if the
        // profile had finished; the count then shows the school was added from that result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, added);
        assertEquals(1, UserSchool.table.getBy(UserSchool.table.getFields().is_active, true).size());
        // Adding the same school again from its row is refused with a toast and leaves the count
        // at one.
        row(0).findViewById(R.id.school_matcher_add_button).performClick();
        assertEquals(activity.getString(R.string.school_exists_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, UserSchool.table.getBy(UserSchool.table.getFields().is_active, true).size());

        // Nine more chosen schools at ranks 2 to 10, with ids 102 to 110, bring the list to ten.
        for (int i = 2; i <= 10; i++) {
            UserSchool.table.add(new UserSchool(i, insertSchool(100 + i, "Texas", "3.0", 300)));
        }
        // Relaunching makes the screen read the full list.
        launch();
        row(0).findViewById(R.id.school_matcher_add_button).performClick();
        idle();
        // The eleventh add shows a dialog instead of adding; its positive button opens the top
        // schools list flagged as coming from the matcher, and the count stays at ten.
        AlertDialog tooMany = (AlertDialog) ShadowDialog.getLatestDialog();
        tooMany.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent topSchools = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopSchoolsActivity.class.getName(), topSchools.getComponent().getClassName());
        assertTrue(topSchools.getBooleanExtra("school_matcher", false));
        assertEquals(10, UserSchool.table.getBy(UserSchool.table.getFields().is_active, true).size());
    }

    /**
     * setup drives create, start and resume; idling the main looper for 100 ms runs work the
     * activity posts on a delay before the assertions read the list.
     */
    private void launch() {
        activity = Robolectric.buildActivity(SchoolMatcherResultActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A forced 480 by 800 measure and layout binds view holders for the positions that fit before
     * one is looked up; a position with no bound holder makes the call fail with a
     * NullPointerException.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.school_result_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.school_name)).getText().toString();
    }

    /**
     * Writes an approved school with programs straight to the table, keyed /api/v1/school/<id>/
     * and shown as School <id>, with the given state name in its country field; the returned
     * school lets the third test put it on the user's list.
     */
    private static School insertSchool(int id, String state, String gpa, int score) {
        School school = new School();
        school.resource_uri.set("/api/v1/school/" + id + "/");
        school.list_display_name.set("School " + id);
        school.city.set("Austin");
        school.country.set(state);
        school.world_region.set("9");
        school.average_gpa.set(gpa);
        school.average_score.set(score);
        school.is_approved.set(true);
        school.havePrograms.set(true);
        School.table.add(school, false);
        return school;
    }
}
