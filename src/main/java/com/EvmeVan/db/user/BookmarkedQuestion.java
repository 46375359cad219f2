/*
 * Records one bookmarked question with a copy of the question's status. As in Attempt, the JSON
 * form swaps the "question" key for "pnr_question" when the question's string form contains
 * "producenumberresponsequestion", and setValues reads that key back into the question field.
 * fixTable rewrites the copied status from the question table wherever it is null, empty or
 * different.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Question;

import java.util.ArrayList;

import org.json.JSONObject;

public class BookmarkedQuestion extends DbElement {
    @DbId
    @DbVersion(version="7004")
    public DbString resource_uri;

    @DbCascadeDelete
    @DbUniqueIndex
    public DbElementField<Question> question = new DbElementField<Question>(Question.table);
    @DbVersion(version="7004", value="true")
    @DbFilter(values = "true")
    public DbBoolean is_bookmarked;
    @DbCreationDate
    @DbVersion(version="7004")
    public DbString client_creation_date;

    @DbVersion(version="7001", value = "6")
    @DbFilter(values = "6", debugValues = "6")
    public DbInteger status;

    @DbVersion(version="7004", value="")
    public DbString device_uuid;

    public BookmarkedQuestion() {
    }

    /**
     * Only the question and its status are set here; unlike Attempt, device_uuid is not filled.
     */
    public BookmarkedQuestion(Question question) {
        this.question.setElement(question);
        status.set(question.status.getValue());
    }

    @Override
    public void setValues(JSONObject json)
    {
        // The base parse runs first, so a non-null "pnr_question" overrides the question id it
        // set. Failures are logged under "LTG" and swallowed, which leaves the base result in
        // place.
        super.setValues(json);
        if (json.has("pnr_question") && !json.isNull("pnr_question"))
        {
            try
            {
                question.setId(json.getString("pnr_question"));
            }
            catch (Exception e)
            {
                Log.e("LTG", "can't parse attempt json object: " + e.getMessage());
            }
        }
    }

    @Override
    public JSONObject getJsonObject(ContentValues exclude) {
        // This happens only when the question id is non-null and its string form contains
        // "producenumberresponsequestion". The value then moves to "pnr_question" and "question"
        // is dropped, so the payload carries one key only.
        JSONObject json = super.getJsonObject(exclude);
        if (question.getId() != null && question.toString().contains("producenumberresponsequestion"))
        {
            try
            {
                json.put("pnr_question", question.toString());
                json.remove("question");
            }
            catch (Exception e)
            {
                Log.e("LTG", "can't parse attempt json object: " + e.getMessage());
            }
        }
        return json;
    }

    public static class BookmarkedQuestionTable extends DbTable<BookmarkedQuestion> {

        public BookmarkedQuestionTable() {
            super(BookmarkedQuestion.class);
        }

        @Override
        public void fixTable(SQLiteDatabase db) {
            super.fixTable(db);

            // Null and empty statuses need their own tests because a NULL status never satisfies
            // !=. DISTINCT returns one row per question, even when several bookmarks share it.
            String query = "SELECT DISTINCT question.resource_uri, question.status FROM bookmarkedquestion LEFT JOIN question ON bookmarkedquestion.question = question.resource_uri WHERE bookmarkedquestion.status is null OR bookmarkedquestion.status = '' OR bookmarkedquestion.status != question.status";
            Cursor cursor = db.rawQuery(query, null);

            ArrayList<String> question_ids = new ArrayList<String>();
            ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();

            // Question ids and their new values sit in parallel lists by index, so the cursor
            // closes before any update.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    question_ids.add(cursor.getString(cursor.getColumnIndex("resource_uri")));
                    ContentValues cv = new ContentValues();
                    cv.put("status", cursor.getString(cursor.getColumnIndex("status")));
                    cvs.add(cv);
                } while (cursor.moveToNext());
            }

            cursor.close();

            if (question_ids.size() > 0) {
                // Each update rewrites the status of every bookmark of that question, and the
                // transaction commits the batch together.
                db.beginTransaction();
                for (int i = 0; i < question_ids.size(); i++) {
                    db.update(this.name, cvs.get(i), "question = ?", new String[]{question_ids.get(i)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    public static final BookmarkedQuestionTable table = new BookmarkedQuestionTable();
    public static final DbParcelable<BookmarkedQuestion> CREATOR = new DbParcelable<BookmarkedQuestion>(BookmarkedQuestion.class);
}
