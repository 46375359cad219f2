/*
 * Tests the sync between LtgDatabase's local tables and the server object from LtgTestCase. It
 * covers seeding content from the bundled assets, pulling a user's rows down, flushing local rows
 * up, and sending rows that an earlier flush left behind. LtgDatabase reports each step through
 * callbacks, so the helpers make each step blocking: the callback sets a flag and waitFor polls
 * it. Rows are first put on the server or added locally, then counts and fields on both sides are
 * compared. Tests that build rows from Question.table load the static content first, because the
 * questions are seeded there.
 */
package com.EvmeVan.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.EvmeVan.LtgTestCase;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;
import com.EvmeVan.stubserver.StubServer;
import com.EvmeVan.util.LtgUtilities;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class SyncTest extends LtgTestCase {

    private void loadStaticContent() throws Exception {
        // A one-element array, because a lambda may only capture effectively final locals while
        // the element itself can still be set.
        final boolean[] done = {false};
        LtgDatabase.getInstance().loadStaticContent(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private void downloadAndUpdate() throws Exception {
        final boolean[] downloaded = {false};
        // Success comes through onDataUploaded even for this download. The failure callback throws
        // instead of setting the flag.
        LtgDatabase.getInstance().downloadData(new LtgDatabase.ContentCallbacks() {
            @Override
            public void onDataUploaded() {
                downloaded[0] = true;
            }

            @Override
            public void onDataUploadFailed() {
                throw new AssertionError("download failed");
            }
        });
        waitFor(() -> downloaded[0]);
        final boolean[] updated = {false};
        // updateLocalData starts only after downloadData has reported success, so it works on a
        // finished download.
        LtgDatabase.getInstance().updateLocalData(() -> updated[0] = true);
        waitFor(() -> updated[0]);
    }

    @Test
    public void theFirstStartSeedsTheContentTablesFromTheAssets() throws Exception {
        loadStaticContent();

        for (DbTable<?> table : LtgDatabase.contentTables)
            assertEquals(table.name, server.getRows(table.name).size(), (int) table.noFilters().getSize());
        // fixContentTables ran: every bundled set has questions, so none is hidden
        assertEquals(server.getRows("questionset").size(), (int) QuestionSet.table.getSize());
    }

    @Test
    public void afterSignUpTheLoaderChainBringsContentAndTheUsersRows() throws Exception {
        JSONObject account = logIn("ann@example.com");
        int userId = server.getUserId("ann@example.com");
        // The concept row goes in with no user id and the attempt with userId, so one sync covers
        // both the content download and the user download.
        server.putRow("concept", new JSONObject().put("title", new JSONObject().put("english", "Ratios")).put("is_core", true));
        server.putRow("attempt", new JSONObject().put("question", "/api/v1/question/1/").put("is_correct", true)
                .put("duration", 30).put("status", 6).put("source_type", 0).put("estimated_difficulty", 500).put("device_uuid", "tablet"), userId);

        // Both rows are on the server before loading and downloading, so this single sync has to
        // fetch them.
        loadStaticContent();
        downloadAndUpdate();

        assertEquals(server.getRows("concept").size(), (int) Concept.table.getSize());
        List<Attempt> attempts = Attempt.table.getAll();
        assertEquals(1, attempts.size());
        assertEquals("/api/v1/question/1/", attempts.get(0).question.getId());
        assertEquals(account.getString("resource_uri"), User.singleton.get().resource_uri.getValue());
    }

    @Test
    public void localUserRowsFlushAndAnotherDeviceGetsThemBack() throws Exception {
        logIn("ann@example.com");
        loadStaticContent();
        // Question.table.getById needs the questions seeded by loadStaticContent just above.
        Attempt attempt = new Attempt(Question.table.getById("/api/v1/question/2/"));
        attempt.is_correct.set(false);
        attempt.duration.set(75);
        // source_type holds the enum's ordinal, not its name.
        attempt.source_type.set(Attempt.AttemptSourceType.QuestionSet.ordinal());
        Attempt.table.add(attempt);

        final boolean[] flushed = {false};
        // flush takes a success runnable and a failure runnable. Here the failure one throws.
        LtgDatabase.getInstance().flush(() -> flushed[0] = true, () -> {
            throw new AssertionError("flush failed");
        });
        waitFor(() -> flushed[0]);
        List<JSONObject> rows = server.getRows("attempt", server.getUserId("ann@example.com"));
        assertEquals(1, rows.size());
        assertEquals(75, rows.get(0).getInt("duration"));

        // another device of the same user, with none of the local rows
        LtgApp.ANDROID_UID = "other-device";
        // Emptying the table and dropping the stored sync entry for attempts makes the next
        // download behave like a device that has never synced them. The assertions then check that
        // the uploaded row comes back with its question and duration.
        Attempt.table.removeAll();
        LocalStorage.getInstance().remove(LocalStorage.LAST_SYNC_DATE + "attempt");
        downloadAndUpdate();

        List<Attempt> attempts = Attempt.table.getAll();
        assertEquals(1, attempts.size());
        assertEquals("/api/v1/question/2/", attempts.get(0).question.getId());
        assertEquals(Integer.valueOf(75), attempts.get(0).duration.getValue());
    }

    @Test
    public void aRowAddedWhileAFlushRunsIsSentByTheNextFlush() throws Exception {
        logIn("ann@example.com");
        loadStaticContent();
        Attempt first = new Attempt(Question.table.getById("/api/v1/question/2/"));
        first.duration.set(75);
        Attempt.table.add(first);
        final boolean[] flushed = {false, false};
        // Both callbacks set the same flag, so the wait ends on success or failure alike. Only the
        // server's rows decide the outcome.
        Attempt.table.flush(() -> flushed[0] = true, () -> flushed[0] = true);
        // added before the upload's result comes back
        Attempt second = new Attempt(Question.table.getById("/api/v1/question/3/"));
        second.duration.set(40);
        // This row must still count as new once the first flush ends, so that the second flush
        // sends it.
        Attempt.table.add(second);
        waitFor(() -> flushed[0]);
        Attempt.table.flush(() -> flushed[1] = true, () -> flushed[1] = true);
        waitFor(() -> flushed[1]);

        assertEquals(2, server.getRows("attempt", server.getUserId("ann@example.com")).size());
        // No row is left with is_new true, so both attempts were marked as sent.
        assertEquals(0, Attempt.table.noFilters().getBy("is_new", true).size());
    }

    @Test
    public void aBookmarkOlderThanTheServersCopyIsNotSentOverIt() throws Exception {
        logIn("ann@example.com");
        loadStaticContent();
        // Passing this id to getRows and putRow addresses the account's own rows rather than
        // content rows.
        int userId = server.getUserId("ann@example.com");
        // another device unbookmarked the question later
        server.putRow("bookmarkedquestion", new JSONObject().put("question", "/api/v1/question/1/").put("is_bookmarked", false)
                .put("client_creation_date", "2099-01-01T00:00:00").put("status", 6).put("device_uuid", "tablet"), userId);
        BookmarkedQuestion bookmark = new BookmarkedQuestion(Question.table.getById("/api/v1/question/1/"));
        bookmark.is_bookmarked.set(true);
        bookmark.client_creation_date.set(LtgUtilities.getUtcDate());
        // The local bookmark is dated now, earlier than the server copy's creation date. The flush
        // must therefore leave the server's row in place, with one row and is_bookmarked still
        // false.
        BookmarkedQuestion.table.add(bookmark);
        final boolean[] flushed = {false};
        BookmarkedQuestion.table.flush(() -> flushed[0] = true, () -> flushed[0] = true);
        waitFor(() -> flushed[0]);

        List<JSONObject> rows = server.getRows("bookmarkedquestion", userId);
        assertEquals(1, rows.size());
        assertEquals(false, rows.get(0).getBoolean("is_bookmarked"));
    }

    @Test
    public void anEmailThatFailsToSendIsSentByTheNextFlush() throws Exception {
        logIn("ann@example.com");
        Email email = new Email();
        email.from_email.set("ann@example.com");
        email.to_email.set("info@company.example");
        email.subject.set("Contact us");
        email.html.set("Hello");
        Email.table.add(email);
        final boolean[] flushed = {false, false};
        // With maintenance on, the first flush ends through a callback without sending, and the
        // email has to stay queued for the next flush.
        StubServer.setMaintenance(true);
        Email.table.flush(() -> flushed[0] = true, () -> flushed[0] = true);
        waitFor(() -> flushed[0]);
        StubServer.setMaintenance(false);
        Email.table.flush(() -> flushed[1] = true, () -> flushed[1] = true);
        waitFor(() -> flushed[1]);

        assertEquals(1, server.getSentEmails().size());
        // One email was sent in all and none is left marked new: the second flush sent it once,
        // and the failed first flush did not.
        assertEquals(0, Email.table.noFilters().getBy("is_new", true).size());
    }

    @Test
    public void keywordColumnsSurviveTheParcelAndTheUpload() throws Exception {
        loadStaticContent();
        // Any seeded choice will do, but it must carry an index value for the comparisons to mean
        // anything.
        Choice choice = Choice.table.getAll().get(0);
        assertNotNull(choice.index.getValue());

        Parcel parcel = Parcel.obtain();
        choice.writeToParcel(parcel, 0);
        // Reading starts at the parcel's current position, which is at the end after writing, so
        // it is reset to zero before createFromParcel.
        parcel.setDataPosition(0);
        Choice copy = Choice.CREATOR.createFromParcel(parcel);

        assertEquals(choice.index.getValue(), copy.index.getValue());
        // index is also an SQL keyword; the column must still reach the JSON object used for
        // upload.
        assertTrue(choice.getJsonObject().has("index"));
    }
}
