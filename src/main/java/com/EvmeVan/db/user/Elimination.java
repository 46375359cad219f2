/*
 * Records one elimination on a question, with a choice, an isReinstate flag, a session uuid, a
 * time and a copy of the question's status. fixTable re-syncs that copy from the question table
 * wherever it is null, empty or different, with one update per question in a single transaction.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;

import java.util.ArrayList;

public class Elimination extends DbElement {
    @DbCascadeDelete
    public DbElementField<Question> question = new DbElementField<Question>(Question.table);

    public DbElementField<Choice> choice = new DbElementField<Choice>(Choice.table);

    public DbBoolean isReinstate;

    @DbFilter(values = "6", debugValues = "6")
    @DbVersion(version="7001", value = "6")
    public DbInteger status;

    @DbIndex
    public DbString sessionUuid;

    public DbInteger time;

    public Elimination() {
    }

    /**
     * Only the question and its status are set here; choice, isReinstate, sessionUuid and time are
     * left unset.
     */
    public Elimination(Question question) {
        this.question.setElement(question);
        status.set(question.status.getValue());
    }

    public static class EliminationTable extends DbTable<Elimination> {

        public EliminationTable() {
            super(Elimination.class);
        }

        @Override
        public void fixTable(SQLiteDatabase db) {
            super.fixTable(db);

            // A NULL status never satisfies !=, hence the separate is null and empty tests.
            // DISTINCT gives one row per question, so five eliminations on one question produce
            // one row and one update.
            String query = "SELECT DISTINCT question.resource_uri, question.status FROM elimination LEFT JOIN question ON elimination.question = question.resource_uri WHERE elimination.status is null OR elimination.status = '' OR elimination.status != question.status";
            Cursor cursor = db.rawQuery(query, null);

            ArrayList<String> resource_uris = new ArrayList<String>();
            ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();

            // Despite its name, resource_uris holds question uris, kept parallel to cvs by index
            // so the cursor can close before updating.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    resource_uris.add(cursor.getString(cursor.getColumnIndex("resource_uri")));
                    ContentValues cv = new ContentValues();
                    cv.put("status", cursor.getString(cursor.getColumnIndex("status")));
                    cvs.add(cv);
                } while (cursor.moveToNext());
            }

            cursor.close();

            if (resource_uris.size() > 0) {
                // Each update keys on question and so rewrites all of that question's
                // eliminations, and all the updates commit in one transaction.
                db.beginTransaction();
                for (int i = 0; i < resource_uris.size(); i++) {
                    db.update(this.name, cvs.get(i), "question = ?", new String[]{resource_uris.get(i)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    public static final EliminationTable table = new EliminationTable();
    public static final DbParcelable<Elimination> CREATOR = new DbParcelable<Elimination>(Elimination.class);
}
