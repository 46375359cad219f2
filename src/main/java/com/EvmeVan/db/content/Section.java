/*
 * Stores a section row under a category, with a multi-language title, an order and a status
 * filter. Its table drops the stored rows and their sync date key when upgrading from a version
 * below 7013, the version also marked on the status, type and uuid fields.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Section extends DbElement {

    public static final SectionTable table = new SectionTable();
    public static final DbParcelable<Section> CREATOR = new DbParcelable<Section>(Section.class);

    @DbVersion(version = "7003")
    public DbInteger test_percentage;


    public static class SectionTable extends DbTable<Section> {

        public SectionTable() {
            super(Section.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            // The wipe comes after the base upgrade, so it clears the table in its upgraded form.
            if (oldVersion < 7013) {
                // reset the "last sync date" to delete all downloaded data
                LocalStorage storage = LocalStorage.getInstance();
                storage.remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }

    }

    @DbId
    public DbString resource_uri;

    public DbElementField<Category> category = new DbElementField<Category>(Category.table);

    @DbFilter(debugValues = "6", values = "6")
    @DbVersion(version = "7013")
    public DbInteger status;

    @DbVersion(version = "7013")
    public DbInteger type;

    @DbOrder
    public DbInteger order;

    public DbMultiLang title;

    @DbVersion(version = "7013")
    public DbString uuid;
}
