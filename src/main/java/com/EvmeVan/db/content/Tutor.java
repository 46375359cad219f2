/*
 * Stores a tutor profile with contact, location, rating and video fields, whose is_active and
 * is_approved fields carry a true filter. The table drops stored rows and their sync date key when
 * upgrading from a version below 7004. That version is also marked on connect_code, skype_id,
 * phone and score.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Tutor extends DbElement {

    public static final TutorTable table = new TutorTable();
    public static final DbParcelable<Tutor> CREATOR = new DbParcelable<Tutor>(Tutor.class);
    /**
     * Built from the table only after the table field above is set, because static fields
     * initialize in declaration order; moving this line above table would leave table null here.
     */
    public static final Tutor properties = table.getFields();

    public static class TutorTable extends DbTable<Tutor> {
        public TutorTable() {
            super(Tutor.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            if (oldVersion < 7004) {
                // reset the "last sync date" to delete all downloaded data
                LocalStorage storage = LocalStorage.getInstance();
                storage.remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }
    }

    @DbElement.DbId
    public DbString resource_uri;

    public DbString avatar;
    public DbBoolean tutor_groups;
    public DbBoolean is_featured;
    public DbString first_name;
    public DbString last_name;
    public DbString city;
    public DbString country;

    public DbString description;

    public DbString email;

    /**
     * is_active and is_approved share the same version mark, default value and true filter.
     */
    @DbElement.DbVersion(version = "7006", value = "true")
    @DbElement.DbFilter(values = {"true"})
    public DbBoolean is_active;

    @DbElement.DbVersion(version = "7004")
    public DbString connect_code;
    @DbElement.DbVersion(version = "7004")
    public DbString skype_id;
    @DbElement.DbVersion(version = "7004")
    public DbString phone;
    @DbElement.DbVersion(version = "7004")
    public DbInteger score;

    public DbString speciality;
    public DbString rate;
    public DbString latitude;
    public DbString longitude;

    public DbString video_url;
    @DbElement.DbVersion(version = "7015")
    public DbInteger id;
    @DbElement.DbVersion(version = "7015")
    public DbString session_video_url;

    @DbElement.DbVersion(version = "7006", value = "true")
    @DbElement.DbFilter(values = {"true"})
    public DbBoolean is_approved;
}
