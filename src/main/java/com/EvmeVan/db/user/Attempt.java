/*
 * Stores one answered question as a row, copying the question's status, difficulty and section
 * into its own columns when it is built from a Question. setValues and getJsonObject are a matched
 * pair for JSON: a question whose string form contains "producenumberresponsequestion" travels
 * under "pnr_question" instead of "question". AttemptTable adds to the shared table logic.
 * upgradeTable wipes the rows and the stored sync date when coming from below 7009. fixTable
 * rewrites the copied columns wherever they no longer match their question, question set or
 * flashcard.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;

import java.util.ArrayList;

import org.json.JSONObject;

public class Attempt extends DbElement {
    public enum AttemptSourceType {
        QuestionSet, StandardTest, InitialTest, Club700, BookmarkedQuestion, QuestionOfTheDay;
    }

    @DbElement.DbCascadeDelete
    public DbElement.DbElementField<Question> question = new DbElement.DbElementField<Question>(Question.table);
    @DbVersion(version = "7009")
    public DbString source_uuid;
    public DbElement.DbElementField<QuestionSet> question_set = new DbElement.DbElementField<QuestionSet>(QuestionSet.table);
    public DbElement.DbElementField<Lesson> lesson = new DbElement.DbElementField<Lesson>(Lesson.table);
    @DbIndex
    public DbString source_session_uuid;
    public DbElement.DbElementField<Section> section = new DbElement.DbElementField<Section>(Section.table);
    public DbElement.DbInteger duration;
    public DbElement.DbBoolean is_correct;
    public DbElement.DbInteger estimated_difficulty;
    public DbBoolean is_not_sure;
    public DbString client_creation_date;

    @DbVersion(version = "7009")
    public DbInteger source_type;

    @DbVersion(version="7002", value = "true")
    public DbBoolean is_answered;

    @DbVersion(version="7001", value = "6")
    @DbFilter(values = "6", debugValues = "6")
    public DbInteger status;

    @DbVersion(version="7001")
    public DbString device_uuid;

    public DbElement.DbElementField<Choice> answer = new DbElement.DbElementField<Choice>(Choice.table);

    @DbVersion(version = "7013")
    public DbElement.DbElementListField<Choice> answers = new DbElement.DbElementListField<Choice>(Choice.table);

    @DbVersion(version = "7013")
    public DbString open_answer;

    @DbVersion(version = "7004")
    public DbElement.DbElementField<Concept> concept = new DbElement.DbElementField<Concept>(Concept.table);

    public Attempt() {
    }

    /**
     * Only status, estimated_difficulty and section are copied here, and question_set, lesson and
     * concept stay unset. The device uuid comes from LtgApp.ANDROID_UID. These copies are the
     * columns fixTable later compares against the question table.
     */
    public Attempt(Question question) {
        device_uuid.set(LtgApp.ANDROID_UID);
        this.question.setElement(question);
        status.set(question.status.getValue());
        estimated_difficulty.set(question.estimated_difficulty.getValue());
        section.setId(question.section.getId());
    }

    @Override
    public void setValues(JSONObject json)
    {
        // The base parse runs first, so a non-null "pnr_question" value overrides whatever it set
        // for question. A parse failure is logged under "LTG" rather than thrown, which leaves the
        // base result in place.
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
        // When the question's string form contains "producenumberresponsequestion", its value
        // moves to "pnr_question" and "question" is removed, so the payload carries only one of
        // the two keys. Any other question keeps the base output unchanged.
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

    public static class AttemptTable extends DbTable<Attempt> {

        public AttemptTable() {
            super(Attempt.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int from_version) {
            // The base upgrade runs before the wipe. Coming from 7004 the test holds, so the
            // "last_sync_date_" key for this table is removed and every row is deleted. From 7009
            // or later nothing extra happens.
            super.upgradeTable(db, from_version);
            if (from_version < 7009)
            {
                // Force resync
                LocalStorage.getInstance().remove("last_sync_date_" + this.name);
                db.delete(this.name, null, null);
            }
        }

        @Override
        public void fixTable(SQLiteDatabase db) {
            // Three passes follow, each a query and then a batch of updates in its own
            // transaction: first the question fields, then the lesson via the question set, then
            // the concept via the primary flashcard.
            super.fixTable(db);

            // With the LEFT JOIN, a comparison where either side is NULL is unknown, so such
            // attempts are not selected. DISTINCT gives one row per question: for example, ten
            // attempts whose question's estimated_difficulty changed from 3 to 4 yield a single
            // row.
            String query = "SELECT DISTINCT question.resource_uri, question.status, question.estimated_difficulty, question.section, question.question_set FROM attempt LEFT JOIN question ON attempt.question = question.resource_uri WHERE attempt.status != question.status OR attempt.estimated_difficulty != question.estimated_difficulty OR attempt.section != question.section OR attempt.question_set != question.question_set";
            Cursor cursor = db.rawQuery(query, null);

            ArrayList<String> question_ids = new ArrayList<String>();
            ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();

            // Index i of the two parallel lists holds a question id and its new values. Collecting
            // them first lets the cursor close before any update runs.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    question_ids.add(cursor.getString(cursor.getColumnIndex("resource_uri")));
                    ContentValues cv = new ContentValues();
                    cv.put("status", cursor.getString(cursor.getColumnIndex("status")));
                    cv.put("estimated_difficulty", cursor.getString(cursor.getColumnIndex("estimated_difficulty")));
                    cv.put("section", cursor.getString(cursor.getColumnIndex("section")));
                    cv.put("question_set", cursor.getString(cursor.getColumnIndex("question_set")));
                    cvs.add(cv);
                } while (cursor.moveToNext());
            }

            cursor.close();

            if (question_ids.size() > 0) {
                // Each update rewrites every attempt that points at that question, and the
                // transaction commits them together. Without setTransactionSuccessful before
                // endTransaction, the batch would be rolled back.
                db.beginTransaction();
                for (int i = 0; i < question_ids.size(); i++) {
                    db.update(this.name, cvs.get(i), "question = ?", new String[]{question_ids.get(i)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // This pass runs after question_set has been corrected, so lessons are read from the
            // current set. Here question_ids holds question set uris.
            query = "SELECT DISTINCT questionset.resource_uri, questionset.lesson FROM attempt LEFT JOIN questionset ON attempt.question_set = questionset.resource_uri WHERE attempt.lesson != questionset.lesson";
            cursor = db.rawQuery(query, null);

            // Clearing the reused lists keeps the previous pass's rows from being applied again
            // under a different where clause.
            question_ids.clear();
            cvs.clear();

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    question_ids.add(cursor.getString(cursor.getColumnIndex("resource_uri")));
                    ContentValues cv = new ContentValues();
                    cv.put("lesson", cursor.getString(cursor.getColumnIndex("lesson")));
                    cvs.add(cv);
                } while (cursor.moveToNext());
            }

            cursor.close();

            if (question_ids.size() > 0) {
                db.beginTransaction();
                for (int i = 0; i < question_ids.size(); i++) {
                    db.update(this.name, cvs.get(i), "question_set = ?", new String[]{question_ids.get(i)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }

            // The concept is taken from the flashcard linked as the question's primary_flashcard,
            // and the update keys on question, as in the first pass.
            query = "SELECT DISTINCT question.resource_uri, flashcard.concept FROM attempt LEFT JOIN question ON attempt.question = question.resource_uri LEFT JOIN flashcard ON question.primary_flashcard = flashcard.resource_uri WHERE attempt.concept != flashcard.concept";
            cursor = db.rawQuery(query, null);

            question_ids.clear();
            cvs.clear();

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    question_ids.add(cursor.getString(cursor.getColumnIndex("resource_uri")));
                    ContentValues cv = new ContentValues();
                    cv.put("concept", cursor.getString(cursor.getColumnIndex("concept")));
                    cvs.add(cv);
                } while (cursor.moveToNext());
            }

            cursor.close();

            if (question_ids.size() > 0) {
                db.beginTransaction();
                for (int i = 0; i < question_ids.size(); i++) {
                    db.update(this.name, cvs.get(i), "question = ?", new String[]{question_ids.get(i)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    public static final AttemptTable table = new AttemptTable();
    public static final DbParcelable<Attempt> CREATOR = new DbParcelable<Attempt>(Attempt.class);
}
