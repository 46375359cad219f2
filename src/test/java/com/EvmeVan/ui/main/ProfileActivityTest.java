/*
 * Robolectric tests of the profile screen: a nickname is refused while its length is out of range
 * and saved on leaving, a test date picked in a date dialog is stored and sent, and a desired
 * score picked per category is stored, shown in its row and sent. Each test prepares the logged-in
 * user's stored state before building the activity. `row` lays the list out so its view holders
 * exist, and `sync` flushes the local database to the test server before the server's rows are
 * checked.
 */
package com.EvmeVan.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.R;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.util.LtgUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class ProfileActivityTest extends LtgTestCase {

    @Test
    public void aNicknameOutOfItsLengthsIsRefusedAndAValidOneSaved() throws Exception {
        logIn("ann@mail.example");
        loadContent();
        User.singleton.get().nickname.set("Ann Lee");
        User.singleton.save(false);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        EditText name = controller.get().findViewById(R.id.profile_username);

        // A one-character name and the 31-character one below both get an error, and the stored
        // nickname stays "Ann Lee" between them.
        name.setText("A");
        assertNotNull(name.getError());
        name.setText("A123456789012345678901234567890");
        assertNotNull(name.getError());
        assertEquals("Ann Lee", User.singleton.get().nickname.getValue());
        name.setText("Annie");
        assertNull(name.getError());
        // Pausing and stopping the screen is what stores the accepted "Annie", so the check below
        // must come after it.
        controller.pause().stop();
        assertEquals("Annie", User.singleton.get().nickname.getValue());
    }

    /**
     * A user past onboarding: its test date a month ahead and a score row per category, as the
     * onboarding questionnaire leaves them; then the profile screen, as the dashboard opens it.
     */
    private ActivityController<ProfileActivity> openProfileOfAnOnboardedUser() throws Exception {
        logIn("ann@mail.example");
        loadContent();
        // The test date is set a month ahead of now, so the date picker's year plus one in the
        // date test is always a future year.
        Calendar inAMonth = Calendar.getInstance();
        inAMonth.add(Calendar.MONTH, 1);
        User.singleton.get().test_date.set(LtgUtilities.getUtcDate(inAMonth.getTime()));
        User.singleton.save(false);
        // One info row is added per stored category, and in the order `getAll` gives them; the
        // score test's row index 1 relies on that order.
        for (Category category : Category.table.getAll()) {
            UserCategoryInfo.table.add(new UserCategoryInfo(category), false);
        }
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        idle();
        return controller;
    }

    private static View row(ProfileActivity activity, int position) {
        RecyclerView rows = activity.findViewById(R.id.profile_list);
        // Under Robolectric the list gets no layout pass of its own, so without this fixed 480x800
        // layout no holders are bound and the lookup below returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(ProfileActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.profile_row_text)).getText().toString();
    }


    /** Pushes what is marked to send, as the app does on its next start. */
    private static void sync() throws Exception {
        // A one-element array lets both lambdas set the flag. Success and failure both end the
        // wait, so `sync` itself proves nothing; the server rows checked afterwards do.
        final boolean[] done = {false};
        LtgDatabase.getInstance().flush(() -> done[0] = true, () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    @Test
    public void aTestDatePickedInItsDialogIsSavedOnLeavingAndSent() throws Exception {
        ActivityController<ProfileActivity> controller = openProfileOfAnOnboardedUser();
        ProfileActivity activity = controller.get();

        row(activity, 0).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // it opens on the stored date
        assertEquals(User.singleton.get().test_date.getValue().split("T")[0], String.format("%d-%02d-%02d",
                picker.getDatePicker().getYear(), picker.getDatePicker().getMonth() + 1, picker.getDatePicker().getDayOfMonth()));
        // `updateDate` takes a zero-based month, so 2 is March. The row text and the stored date
        // below are both checked against that same index.
        int nextYear = picker.getDatePicker().getYear() + 1;
        picker.updateDate(nextYear, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Calendar shown = Calendar.getInstance();
        shown.set(nextYear, 2, 15);
        assertEquals(DateFormat.getDateInstance().format(shown.getTime()), rowText(activity, 0));

        controller.pause().stop();
        // Clearing the cached user makes the next `get` read the stored row, so the check covers
        // what was saved, not what was held in memory.
        User.singleton.clear();
        String saved = User.singleton.get().test_date.getValue();
        Calendar testDate = Calendar.getInstance();
        testDate.setTime(LtgUtilities.convertToDate(saved));
        // `Calendar.MONTH` is zero-based too, so a date picked as (nextYear, 2, 15) reads back as
        // "nextYear-2-15".
        assertEquals(nextYear + "-2-15", testDate.get(Calendar.YEAR) + "-" + testDate.get(Calendar.MONTH) + "-" + testDate.get(Calendar.DAY_OF_MONTH));
        sync();
        int userId = server.getUserId("ann@mail.example");
        // Both strings are parsed to dates before comparing, so the local and server string
        // formats need not match.
        assertEquals(LtgUtilities.convertToDate(saved), LtgUtilities.convertToDate(server.getRows("user", userId).get(0).optString("test_date")));
    }

    @Test
    public void aDesiredScorePickedPerCategoryIsSavedAndShownInItsRow() throws Exception {
        ActivityController<ProfileActivity> controller = openProfileOfAnOnboardedUser();
        ProfileActivity activity = controller.get();
        // Each category shows its default target of 160. Index 1 of the table is the "Q" half, so
        // after picking 165 only that half changes.
        assertEquals("V  160 Q  160 ", rowText(activity, 1));

        row(activity, 1).performClick();
        idle();
        View editor = activity.getSupportFragmentManager().findFragmentByTag("desired").getView();
        pickScore(editor.findViewById(R.id.desired_score), 165);
        assertEquals("165", ((TextView) editor.findViewById(R.id.desired_score)).getText().toString());

        activity.onBackPressed();
        idle();
        assertEquals("V  160 Q  165 ", rowText(activity, 1));
        List<UserCategoryInfo> rows = UserCategoryInfo.table.getAll();
        assertEquals(Integer.valueOf(165), rows.get(1).target_score.getValue());
        sync();
        int userId = server.getUserId("ann@mail.example");
        String category = rows.get(1).category.get().resource_uri.getValue();
        // Exactly one server row may carry this category with 165; a duplicate row or an unchanged
        // one fails the count.
        assertEquals(1, server.getRows("usercategoryinfo", userId).stream()
                .filter(r -> category.equals(r.optString("category")) && r.optInt("target_score") == 165).count());
    }
}
