/*
 * Stores a question set row that belongs to a lesson, with a haveQuestions flag that the table's
 * repair step recomputes. That step first marks every set as having questions. It then finds sets
 * with no question whose status is among the filter values declared on Question.status, and marks
 * those as empty. Upgrades from before 7006 drop the stored rows and their sync date key.
 */
package com.EvmeVan.db.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

import java.lang.reflect.Field;
import java.util.Arrays;

public class QuestionSet extends DbElement {

    public static final QuestionSetTable table = new QuestionSetTable();
    public static final DbParcelable<QuestionSet> CREATOR = new DbParcelable<QuestionSet>(QuestionSet.class);

    public static class QuestionSetTable extends DbTable<QuestionSet> {

        public QuestionSetTable() {
            super(QuestionSet.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            if (oldVersion < 7006) {
                // reset the "last sync date" to delete all downloaded data
                LocalStorage storage = LocalStorage.getInstance();
                storage.remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }

        @Override
        public void fixTable(SQLiteDatabase db) {
            super.fixTable(db);

            // reset having questions flag
            ContentValues cv = new ContentValues();
            cv.put("haveQuestions", 1);
            db.update(name, cv, null, null);
            try {
                Field statusField = Question.class.getField("status");
                DbFilter statusFilter = statusField.getAnnotation(DbFilter.class);
                // Turns the filter array into a SQL list: {"6"} prints as "[6]", and trimming the
                // first and last character leaves "6".
                String statusIds = Arrays.toString(statusFilter.values());
                statusIds = statusIds.substring(1, statusIds.length() - 1);
                // The status test sits in the ON clause, so a set whose questions all have other
                // statuses still comes out with null question columns and is picked; put in WHERE,
                // that set would be dropped.
                String query = "SELECT questionset.resource_uri FROM questionset LEFT JOIN question ON questionset.resource_uri = question.question_set AND question.status IN (" + statusIds + ") WHERE question.question_set IS NULL";
                Cursor c = db.rawQuery(query, null);
                if (c.getCount() > 0) { // then update them
                    String[] uris = new String[c.getCount()]; // resource uris to update
                    String where = "resource_uri IN (";

                    // generate "where" and "uris"
                    if (c != null && c.moveToFirst()) {
                        do {
                            // The cursor position, 0 to count minus one, indexes uris, so each
                            // placeholder lines up with its value.
                            uris[c.getPosition()] = c.getString(c.getColumnIndex("resource_uri"));
                            where += "?,";
                        } while (c.moveToNext());
                    }
                    c.close();

                    // add ")"
                    where = where.substring(0, where.length() - 1) + ")";

                    // update all empty question sets
                    cv.put("haveQuestions", 0);
                    db.update(name, cv, where, uris);
                } else {
                    c.close();
                }
            } catch (Exception e) {
                // Reflection or query failures land here and are only logged, which leaves every
                // set marked as having questions.
                Log.e("LTG", "can't get the question status values: " + e.getMessage());
            }
        }

    }

    @DbElement.DbId
    public DbString resource_uri;

    public DbElementField<Lesson> lesson = new DbElementField<Lesson>(Lesson.table);

    @DbOrder
    public DbInteger order;

    @DbElement.DbFilter(debugValues = "6", values = "6")
    public DbInteger status;

    @DbElement.DbVersion(version = "7006")
    public DbString uuid;

    @DbElement.DbVersion(version = "7004", value = "true")
    @DbElement.DbFilter(values = "true")
    public DbBoolean haveQuestions;
}
