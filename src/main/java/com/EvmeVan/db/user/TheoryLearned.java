/*
 * Marks a lesson's theory as learned, with the lesson field marked with a unique index. The
 * constructor copies the lesson's status and takes the device uuid from LtgApp.ANDROID_UID.
 * fixTable re-syncs the status from the lesson table wherever the copy is null, empty or
 * different.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Lesson;

import java.util.ArrayList;

public class TheoryLearned extends DbElement {
    @DbCascadeDelete
    @DbUniqueIndex
    public DbElement.DbElementField<Lesson> lesson = new DbElement.DbElementField<Lesson>(Lesson.table);

    @DbVersion(version="7001", value = "6")
    @DbFilter(values = "6", debugValues = "6")
    public DbInteger status;

    @DbVersion(version="7001")
    public DbString device_uuid;

    public TheoryLearned() {
    }

    public TheoryLearned(Lesson lesson)
    {
        device_uuid.set(LtgApp.ANDROID_UID);
        this.lesson.setElement(lesson);
        status.set(lesson.status.getValue());
    }

    public static class TheoryLearnedTable extends DbTable<TheoryLearned> {

        public TheoryLearnedTable() {
            super(TheoryLearned.class);
        }

        @Override
        public void fixTable(SQLiteDatabase db) {
            super.fixTable(db);

            // A row whose status is NULL, on a lesson whose status is 3, is picked up only through
            // the is null test, since NULL != 3 is not true. DISTINCT gives one row per lesson.
            String query = "SELECT DISTINCT lesson.resource_uri, lesson.status FROM theorylearned LEFT JOIN lesson ON theorylearned.lesson = lesson.resource_uri WHERE theorylearned.status is null OR theorylearned.status = '' OR theorylearned.status != lesson.status";
            Cursor cursor = db.rawQuery(query, null);

            ArrayList<String> lesson_ids = new ArrayList<String>();
            ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();

            // Lesson ids and their new values sit in parallel lists, so the cursor can close
            // before the updates.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    lesson_ids.add(cursor.getString(cursor.getColumnIndex("resource_uri")));
                    ContentValues cv = new ContentValues();
                    cv.put("status", cursor.getString(cursor.getColumnIndex("status")));
                    cvs.add(cv);
                } while (cursor.moveToNext());
            }

            cursor.close();

            if (lesson_ids.size() > 0) {
                // Each update keys on lesson, so every row for that lesson gets the new status,
                // and the whole batch commits in one transaction.
                db.beginTransaction();
                for (int i = 0; i < lesson_ids.size(); i++) {
                    db.update(this.name, cvs.get(i), "lesson = ?", new String[]{lesson_ids.get(i)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    public static TheoryLearnedTable table = new TheoryLearnedTable();
    public static final DbParcelable<TheoryLearned> CREATOR = new DbParcelable<TheoryLearned>(TheoryLearned.class);
}
