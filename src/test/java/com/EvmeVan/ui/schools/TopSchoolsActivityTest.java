/*
 * Robolectric tests of the top schools screen, the user's ranked list of chosen schools with a
 * search box above it. The helpers open the screen with no extras, type into the search box and
 * show its suggestion list, tap a suggestion by display name, read the names the list adapter
 * holds, and read a school's rank from its single UserSchool row. The tests cover adding by search
 * and the sync of that row to the test server, the order of search results, the duplicate and
 * ten-school limits, reordering by drag, removal and re-adding, and requesting an unlisted school
 * by email.
 */
package com.EvmeVan.ui.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.view.DynamicListView;
import com.EvmeVan.ui.view.LtgEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TopSchoolsActivityTest extends SchoolsTestCase {

    /**
     * Kept so a test can drive the lifecycle past setup, as the sync test does.
     */
    private ActivityController<TopSchoolsActivity> controller;
    private TopSchoolsActivity activity;

    private void open() {
        // as the menu, the profile, the leaderboard and the popup open it: no extras
        controller = Robolectric.buildActivity(TopSchoolsActivity.class, new Intent()).setup();
        activity = controller.get();
    }

    private ListView search(String text) {
        LtgEditText search = activity.findViewById(R.id.search_edittext);
        search.setText(text);
        ListView suggestions = activity.findViewById(R.id.search_list);
        // The suggestion list is shown directly before idling, so its rows are laid out and can be
        // read and tapped.
        suggestions.setVisibility(View.VISIBLE);
        idle();
        return suggestions;
    }

    /** Taps the suggestion row of the school with that display name. */
    private void pick(String text, String name) {
        ListView suggestions = search(text);
        // Only rows laid out as children are searched, so the school must be among the visible
        // suggestions.
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            TextView title = suggestions.getChildAt(i).findViewById(R.id.school_name);
            if (title.getText().toString().equals(name)) {
                suggestions.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no suggestion " + name);
    }

    private List<String> listed() {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.school_list)).getAdapter();
        List<String> names = new ArrayList<>();
        // Reads the adapter's school list rather than its views, so rows off screen are counted
        // too.
        for (School school : ((TopSchoolsActivity.SchoolsAdapter) adapter).getSchools()) {
            names.add(school.list_display_name.getValue());
        }
        return names;
    }

    private static int rank(School school) {
        // only fails the test unless the school has exactly one UserSchool row.
        return only(UserSchool.table.getBy(school)).rank.getValue();
    }

    @Test
    public void aSchoolFoundBySearchIsAddedAndTheListSynced() throws Exception {
        loadContent();
        logIn("ann@example.com");
        open();

        pick("lake", "Lakeshore Institute of Technology");

        assertEquals(activity.getString(R.string.school_added_message, "Lakeshore Institute of Technology"),
                ShadowToast.getTextOfLatestToast());
        // Rank 1 because the list was empty.
        assertEquals(1, rank(school(2)));
        assertEquals(List.of("Lakeshore Institute of Technology"), listed());
        // The screen is taken through pause, stop and destroy, then the server is polled until the
        // synced row appears.
        controller.pause().stop().destroy();
        int id = server.getUserId("ann@example.com");
        waitFor(() -> server.getRows("userschool", id).size() == 1);
        JSONObject synced = server.getRows("userschool", id).get(0);
        assertEquals("/api/v1/school/2/", synced.getString("school"));
        assertEquals(1, synced.getInt("rank"));
        assertTrue(synced.getBoolean("is_active"));
    }

    @Test
    public void theSearchListsNamePrefixesThenNamesContainingThenOtherFields() throws Exception {
        loadContent();
        open();

        ListView suggestions = search("P");

        List<String> found = new ArrayList<>();
        // The last adapter item is left out; it is the request row that the O'Neil search below
        // counts alone.
        for (int i = 0; i < suggestions.getAdapter().getCount() - 1; i++) {
            found.add(((School) suggestions.getAdapter().getItem(i)).list_display_name.getValue());
        }
        // Pacific starts with P, Maple contains it, Lakeshore and Northfield have it in their tags
        assertEquals(List.of("Pacific Coast University", "Maple Ridge University", "Lakeshore Institute of Technology",
                "Northfield University"), found);
        // a quote is doubled for the SQL: nothing found, only the "request a school" row
        assertEquals(1, search("O'Neil").getAdapter().getCount());
    }

    @Test
    public void aChosenSchoolAndAnEleventhAreRefused() throws Exception {
        loadContent();
        // Seven extra schools exist, but only the first five are chosen, at ranks 5 to 9 after
        // schools 1 to 4, so nine rows are active.
        for (int n = 1; n <= 7; n++) addSchool(n);
        for (int i = 1; i <= 4; i++) choose(school(i), i);
        for (int n = 1; n <= 5; n++) choose(school(100 + n), 4 + n);
        open();

        // Maple Ridge is already on the list, so the pick is refused with a toast.
        pick("Maple", "Maple Ridge University");
        assertEquals(activity.getString(R.string.school_exists_error), ShadowToast.getTextOfLatestToast());

        // The tenth school is accepted and ranked last.
        pick("Extra School 6", "Extra School 6");
        assertEquals(10, rank(school(106)));

        // An eleventh is refused with the limit of 10 in the message, and no row is written for
        // it.
        pick("Extra School 7", "Extra School 7");
        assertEquals(activity.getString(R.string.max_schools_error, 10), ShadowToast.getTextOfLatestToast());
        assertTrue(UserSchool.table.getBy(school(107)).isEmpty());
        assertEquals(10, listed().size());
    }

    @Test
    @Config(qualifiers = "h1200dp") // the rows fit, so the list doesn't scroll under the finger
    public void draggingARowOverTheNextSwapsTheirRanks() throws Exception {
        loadContent();
        for (int i = 1; i <= 3; i++) choose(school(i), i);
        open();
        DynamicListView list = activity.findViewById(R.id.school_list);
        View first = list.getChildAt(0);
        // The drag starts at the centre of the first row and ends 10 pixels below the centre of
        // the second, past its middle.
        int x = first.getWidth() / 2;
        int y = first.getTop() + first.getHeight() / 2;
        int target = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2 + 10;

        long down = SystemClock.uptimeMillis();
        // Idling a full second after the down event lets any delayed touch handling run before the
        // first move.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Twenty moves step the finger evenly from y to target; after each, the list is measured,
        // laid out and idled again so it can respond to the row under the finger.
        for (int step = 1; step <= 20; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + (target - y) * step / 20, 0));
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, target, 0));

        // The first two swap: Lakeshore (school 2) takes rank 1, Northfield (school 1) rank 2, and
        // Pacific Coast keeps 3.
        assertEquals(List.of("Lakeshore Institute of Technology", "Northfield University", "Pacific Coast University"), listed());
        assertEquals(2, rank(school(1)));
        assertEquals(1, rank(school(2)));
        assertEquals(3, rank(school(3)));
    }

    @Test
    public void removingMovesTheNextSchoolsUpAndAddingAgainReactivatesTheRow() throws Exception {
        loadContent();
        for (int i = 1; i <= 3; i++) choose(school(i), i);
        // School 3 is marked not removable, which the last step checks.
        UserSchool fixed = only(UserSchool.table.getBy(school(3)));
        fixed.is_removable.set(false);
        UserSchool.table.save(fixed);
        open();
        DynamicListView list = activity.findViewById(R.id.school_list);

        // Removing rank 1 marks its row inactive rather than deleting it, and each school below
        // moves up one rank.
        list.getChildAt(0).findViewById(R.id.school_remove).performClick();

        assertFalse(only(UserSchool.table.getBy(school(1))).is_active.getValue());
        assertEquals(1, rank(school(2)));
        assertEquals(2, rank(school(3)));
        assertEquals(List.of("Lakeshore Institute of Technology", "Pacific Coast University"), listed());

        // Adding it back reuses the same row, because only finds exactly one; it is active again
        // at the end of the list with rank 3.
        pick("North", "Northfield University");
        UserSchool again = only(UserSchool.table.getBy(school(1)));
        assertTrue(again.is_active.getValue());
        assertEquals(3, (int) again.rank.getValue());

        // Lets the list refresh after the re-add before its rows are tapped.
        idle();
        // Child 1 is Pacific Coast, now at rank 2; since it isn't removable, a dialog names it and
        // the row stays active.
        list.getChildAt(1).findViewById(R.id.school_remove).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.top_school_no_remove_dialog, "Pacific Coast University"),
                shadowOf(dialog).getMessage().toString());
        assertTrue(only(UserSchool.table.getBy(school(3))).is_active.getValue());
    }

    @Test
    public void aSchoolNotListedIsRequestedByEmailOnceItsNameHasThreeLetters() throws Exception {
        loadContent();
        logIn("ann@example.com");
        open();

        // Two letters are too few, so tapping the request row here sends nothing.
        ListView suggestions = search("Oa");
        suggestions.getChildAt(suggestions.getChildCount() - 1).performClick();
        suggestions = search("Oakwood College");
        View request = suggestions.getChildAt(suggestions.getChildCount() - 1);
        // Tapped twice, yet only one email arrives, and the row shows its added section.
        request.performClick();
        request.performClick();

        assertEquals(View.VISIBLE, request.findViewById(R.id.added_school_section).getVisibility());
        // waitFor polls the test server until the email is recorded.
        waitFor(() -> server.getSentEmails().size() == 1);
        JSONObject email = server.getSentEmails().get(0);
        assertEquals("Adding new school", email.getString("subject"));
        assertEquals("info@company.example", email.getString("to_email"));
        // The body starts with the typed name and the signed-in user's email.
        assertTrue(email.getString("html").startsWith("Need to add the school: Oakwood College<br>Sender email: ann@example.com"));
    }
}
