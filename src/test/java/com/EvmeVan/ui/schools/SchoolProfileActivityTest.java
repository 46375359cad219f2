/*
 * Robolectric tests of the school profile screen, opened either from a row of the top schools list
 * or by the school matcher with a flag extra. Each test loads the shared content, then edits rows
 * through the SchoolsTestCase helpers. The day helper gives dates relative to today, so items stay
 * upcoming or past on any run. The tests check the school's details, its upcoming events, its
 * program pages and rounds, the calendar intent for a round, video playback, and adding the school
 * from the matcher, including when the list is full.
 */
package com.EvmeVan.ui.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Event;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.ProgramRound;
import com.EvmeVan.db.content.School;
import com.EvmeVan.util.LtgUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;

public class SchoolProfileActivityTest extends SchoolsTestCase {

    /** Opens the profile as the top schools list does when its row of the school is tapped. */
    private SchoolProfileActivity openFromTopSchools(int schoolId) {
        // Putting the school on the user's list at rank 1 makes it the first row of the top
        // schools list, which the click below relies on.
        choose(school(schoolId), 1);
        TopSchoolsActivity list = Robolectric.buildActivity(TopSchoolsActivity.class, new Intent()).setup().get();
        ListView rows = list.findViewById(R.id.school_list);
        // performItemClick goes through the list's item click listener as a tap would, so the
        // intent checked is the one the list sends.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SchoolProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The profile starts from that same intent, so the test covers what the list puts in it.
        return Robolectric.buildActivity(SchoolProfileActivity.class, intent).setup().get();
    }

    /** Replaces the rounds of program 1 with one that has passed and two to come. */
    private static void roundsOfTheFirstProgram() throws Exception {
        // Removing first leaves program 1 with exactly the three rounds below.
        ProgramRound.table.removeBy(Program.table.getById("/api/v1/program/1/"));
        // Round 90 started three days ago, and the page leaves it out even though it ends 20 days
        // from now.
        addContent(ProgramRound.table, "{\"resource_uri\": \"/api/v1/programround/90/\", \"uuid\": \"9c2f6a1be0d34c5a8f7e6d5c4b3a2918\", "
                + "\"program\": \"/api/v1/program/1/\", \"name\": 0, \"start_date\": \"" + day(-3) + "\", \"end_date\": \"" + day(20) + "\"}");
        // Round 91 runs from day 10 to day 40, so its calendar button shows a range joined by " -
        // ".
        addContent(ProgramRound.table, "{\"resource_uri\": \"/api/v1/programround/91/\", \"uuid\": \"c8e91bec8ead61980c04ef99443668b2\", "
                + "\"program\": \"/api/v1/program/1/\", \"name\": 2, \"start_date\": \"" + day(10) + "\", \"end_date\": \"" + day(40) + "\"}");
        // Round 92 starts and ends on day 41, so its button shows a single date.
        addContent(ProgramRound.table, "{\"resource_uri\": \"/api/v1/programround/92/\", \"uuid\": \"a46174309bb608339a08685163d1955b\", "
                + "\"program\": \"/api/v1/program/1/\", \"name\": 3, \"start_date\": \"" + day(41) + "\", \"end_date\": \"" + day(41) + "\"}");
    }

    /**
     * Finds a program's page among the fragments by the program name it shows, so the lookup
     * doesn't depend on page order.
     */
    private static ViewGroup roundsOf(SchoolProfileActivity activity, int program) {
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        for (Fragment page : pages) {
            TextView name = page.getView().findViewById(R.id.program_name);
            if (name.getText().toString().equals(Program.table.getById("/api/v1/program/" + program + "/").name.getValue())) {
                return page.getView().findViewById(R.id.rounds_section);
            }
        }
        throw new AssertionError("no page of program " + program);
    }

    @Test
    public void theProfileShowsTheSchoolItsUpcomingEventsAndItsProgramsWithTheirRounds() throws Exception {
        loadContent();
        roundsOfTheFirstProgram();
        // Clearing the school's events leaves only the two added below: one in five days and one
        // five days ago.
        Event.table.removeBy(school(1));
        addContent(Event.table, "{\"resource_uri\": \"/api/v1/event/90/\", \"uuid\": \"a9d44b2662a15497a4afd7130ab2623c\", \"school\": \"/api/v1/school/1/\", "
                + "\"title\": \"Open house\", \"body\": \"Tour the labs.\", \"start_date\": \"" + day(5) + "\", \"end_date\": \"" + day(5) + "\", \"is_all_day\": true}");
        addContent(Event.table, "{\"resource_uri\": \"/api/v1/event/91/\", \"uuid\": \"a4d4c53c21b4b01a2af9328caef68ee6\", \"school\": \"/api/v1/school/1/\", "
                + "\"title\": \"Past fair\", \"start_date\": \"" + day(-5) + "\", \"end_date\": \"" + day(-5) + "\", \"is_all_day\": true}");

        SchoolProfileActivity activity = openFromTopSchools(1);

        assertEquals("Northfield University Graduate School", ((TextView) activity.findViewById(R.id.school_name)).getText().toString());
        assertEquals("https://grad.northfield.example", ((TextView) activity.findViewById(R.id.school_site_url)).getText().toString());
        assertEquals("+1 617 555 0190", ((TextView) activity.findViewById(R.id.school_phone)).getText().toString());
        // Only the upcoming event gets a page; the past fair is left out.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.events_list_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.programs_title_section).getVisibility());
        // School 1 has two program pages in the loaded content.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.programs_pager)).getAdapter().getCount());
        // the section's title, then the rounds to come
        ViewGroup rounds = roundsOf(activity, 1);
        // Three children: the section title, then the two rounds that start after today.
        assertEquals(3, rounds.getChildCount());
        assertEquals("Round 1", ((TextView) rounds.getChildAt(1).findViewById(R.id.round_name)).getText().toString());
        assertEquals("Round 2", ((TextView) rounds.getChildAt(2).findViewById(R.id.round_name)).getText().toString());
        assertTrue(((TextView) rounds.getChildAt(1).findViewById(R.id.calendar_button)).getText().toString().contains(" - "));
        assertFalse(((TextView) rounds.getChildAt(2).findViewById(R.id.calendar_button)).getText().toString().contains(" - "));
    }

    @Test
    public void aRoundsDeadlineIsAddedToTheCalendar() throws Exception {
        loadContent();
        roundsOfTheFirstProgram();
        SchoolProfileActivity activity = openFromTopSchools(1);

        // Child 1 is the first round after the title, round 91.
        roundsOf(activity, 1).getChildAt(1).findViewById(R.id.calendar_button).performClick();

        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Round 1", insert.getStringExtra(CalendarContract.Events.TITLE));
        // Begin and end are the round's start and end dates, converted the way the app converts
        // them.
        assertEquals(LtgUtilities.convertToDate(day(10)).getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(LtgUtilities.convertToDate(day(40)).getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // The event id is the first eight digits of the round's uuid written in decimal, so the id
        // is fixed by the round and stays the same between taps.
        long id = Long.parseLong(LtgUtilities.convertHexToDecimal("c8e91bec8ead61980c04ef99443668b2").substring(0, 8));
        assertEquals(id, insert.getLongExtra(CalendarContract.Events._ID, 0));
        // With true as the default, the extra must be present and false: a round isn't marked
        // all-day.
        assertFalse(insert.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
    }

    @Test
    public void theBuildingImagePlaysTheSchoolsVideo() throws Exception {
        loadContent();
        School school = school(2);
        // A standard watch URL; the video screen must turn it into the embed form checked at the
        // end.
        school.video_url.set("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        School.table.save(school, false);
        SchoolProfileActivity activity = openFromTopSchools(2);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_play_button).getVisibility());
        // The building image itself, not only the play button, starts the video.
        activity.findViewById(R.id.school_image).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolVideoActivity.class.getName(), intent.getComponent().getClassName());
        SchoolVideoActivity video = Robolectric.buildActivity(SchoolVideoActivity.class, intent).setup().get();
        // The video container holds the WebView as its first child.
        ShadowWebView web = shadowOf((android.webkit.WebView) ((ViewGroup) video.findViewById(R.id.school_video)).getChildAt(0));
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ", web.getLastLoadedUrl());
    }

    @Test
    public void fromTheMatcherTheSchoolIsAddedOrTheFullListIsOffered() throws Exception {
        loadContent();
        // The matcher opens the profile directly with the school and the flag, without going
        // through the list.
        Intent intent = new Intent().putExtra(SchoolProfileActivity.SCHOOL_ARGUMENT, school(3))
                .putExtra(SchoolProfileActivity.FROM_SCHOOL_MATCHER_ARGUMENT, true);
        ActivityController<SchoolProfileActivity> controller = Robolectric.buildActivity(SchoolProfileActivity.class, intent).setup();
        SchoolProfileActivity activity = controller.get();

        // The add button shows when the profile is opened from the matcher.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        assertEquals(activity.getString(R.string.add_school_success), ShadowToast.getTextOfLatestToast());
        // The result is set at once with the school, but the screen doesn't finish right away; two
        // seconds of idle let the delayed finish run.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("/api/v1/school/3/", ((School) shadowOf(activity).getResultIntent().getParcelableExtra("school")).resource_uri.getValue());
        assertFalse(activity.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());

        // Ten extra schools at ranks 1 to 10 fill the user's list, so the next add is refused with
        // a dialog.
        for (int n = 1; n <= 10; n++) choose(addSchool(n), n);
        // A new activity from the same matcher intent.
        activity = Robolectric.buildActivity(SchoolProfileActivity.class, intent).setup().get();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button ends the profile with RESULT_OK and no school extra.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getParcelableExtra("school"));
        assertTrue(activity.isFinishing());
    }
}
