/*
 * Stores a lesson row that belongs to a Section, with multi-language title and intro, a display
 * order, a study-guide order and a filtered status. LessonTable extends the base upgrade with a
 * reset for databases older than 7006.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Lesson extends DbElement {
    public static final LessonTable table = new LessonTable();
    public static final DbParcelable<Lesson> CREATOR = new DbParcelable<>(Lesson.class);

    public
    @DbId
    DbString resource_uri;
    @DbVersion(version = "7006")
    public DbString uuid;
    public DbElementField<Section> section = new DbElementField<>(Section.table);
    public DbMultiLang title, intro;
    @DbOrder
    public DbInteger order;
    @DbFilter(values = "6", debugValues = "6")
    public DbInteger status;
    public DbInteger study_guide_order;


    public static class LessonTable extends DbTable<Lesson> {
        public LessonTable() {
            super(Lesson.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);

            // The 7006 threshold matches the version on uuid. A database from before it loses
            // every lesson row and also this table's "last_sync_date_" entry, so no sync date is
            // left behind for a table that is now empty.
            if (oldVersion < 7006) {
                LocalStorage.getInstance().remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }
    }
}
