/*
 * Stores one dated question-of-the-day row that points at a question and a section. The table's
 * repair step copies status and section from the linked question into any row where they are empty
 * or differ. A second method picks the rows dated from the current user's sign-up day through
 * today. Rows are ordered by date, and the question field is marked for cascade delete.
 */
package com.EvmeVan.db.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@DbElement.DbVersion(version = "7009")
public class QuestionOfTheDay extends DbElement {

    public static final QuestionOfTheDayTable table = new QuestionOfTheDayTable();

    public static class QuestionOfTheDayTable extends DbTable<QuestionOfTheDay> {

        public QuestionOfTheDayTable() {
            super(QuestionOfTheDay.class);
        }

        @Override
        public void fixTable(SQLiteDatabase db) {
            super.fixTable(db);

            // update qotd's status and section
            String query = "SELECT DISTINCT question.resource_uri, question.status, question.section " +
                    "FROM questionoftheday LEFT JOIN question ON questionoftheday.question = question.resource_uri " +
                    "WHERE questionoftheday.status is null OR questionoftheday.status = '' OR questionoftheday.status != question.status " +
                    "OR questionoftheday.section is null OR questionoftheday.section = '' OR questionoftheday.section != question.section";

            // DISTINCT collapses several days that share one question into one result row, since
            // the update below matches on the question column anyway.
            Cursor c = db.rawQuery(query, null);
            ArrayList<String> resource_uris = new ArrayList<String>();
            ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
            // The two lists stay index-aligned: entry i of resource_uris belongs with the values
            // in entry i of cvs.
            if (c != null && c.moveToFirst()) {
                do {
                    resource_uris.add(c.getString(c.getColumnIndex("resource_uri")));
                    ContentValues cv = new ContentValues();
                    cv.put("status", c.getString(c.getColumnIndex("status")));
                    cv.put("section", c.getString(c.getColumnIndex("section")));
                    cvs.add(cv);
                } while (c.moveToNext());
            }
            c.close();
            if (resource_uris.size() > 0) {
                // Wrapping the updates in one transaction commits them together instead of as one
                // write per row.
                db.beginTransaction();
                for (int i = 0; i < resource_uris.size(); i++) {
                    // Matching on "question = ?" updates every day that points at this question,
                    // not just one row.
                    db.update(
                            name,
                            cvs.get(i),
                            "question = ?",
                            new String[]{resource_uris.get(i)}
                    );
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }

        public ArrayList<QuestionOfTheDay> getAvailableQuestions() {
            User user = User.singleton.get();
            // Keeps the part of the creation timestamp before the T, which leaves a yyyy-MM-dd
            // day.
            String signUpDate = user.creation_date.getValue().split("T")[0];
            // Locale.US keeps ASCII digits, so both bounds are zero-padded yyyy-MM-dd strings
            // whose text order matches calendar order. The string comparison in the query depends
            // on this, and both ends are inclusive.
            String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            // only questions dated between the sign up date and today
            String query = "select * from " + QuestionOfTheDay.table.name + " where date >= '" + signUpDate  + "' and date <= '" + todayDate + "'";
            return QuestionOfTheDay.table.getByQuery(query, null);
        }
    }

    public static final DbParcelable<QuestionOfTheDay> CREATOR = new DbParcelable<QuestionOfTheDay>(QuestionOfTheDay.class);

    @DbId
    public DbString resource_uri;

    @DbOrder
    public DbString date;

    public DbString intro;

    @DbElement.DbCascadeDelete
    public DbElementField<Question> question = new DbElementField<>(Question.table);
    public DbElementField<Section> section = new DbElementField<>(Section.table);

    @DbElement.DbFilter(debugValues = "6", values = "6")
    public DbInteger status;

    public DbString uuid;
}
