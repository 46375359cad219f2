/*
 * Stores a reading passage, with its body, an optional intro and a line-numbering flag.
 * PassageTable runs the base upgrade first, then clears all passages for databases from before
 * 7013.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Passage extends DbElement {
    public static final PassageTable table = new PassageTable();
    public static final DbParcelable<Passage> CREATOR = new DbParcelable<>(Passage.class);

    // database data model versions
    // 7002 added intro
    // 7013 added is_line_numbers

    public @DbId DbString resource_uri;
    @DbVersion(version = "7002") public DbString intro;
    public DbString body;
    @DbVersion(version = "7013")
    public DbBoolean is_line_numbers;

    public static class PassageTable extends DbTable<Passage> {
        public PassageTable() {
            super(Passage.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);

            // Both the stored "last_sync_date_" key and every row are removed together, so after
            // an upgrade from 7012 or earlier the table is empty and holds no sync date.
            if (oldVersion < 7013) {
                LocalStorage.getInstance().remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }
    }
}
