/*
 * Holds the user's ranked list of schools, each row pointing to a School and carrying an active
 * flag and a removable flag. For schema versions below 7012, the custom table upgrade replaces the
 * generic one with three repair steps that add up by version; later upgrades go to the generic
 * path.
 */
package com.EvmeVan.db.user;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.School;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class UserSchool extends DbElement {
    public static final DbParcelable<UserSchool> CREATOR = new DbParcelable<>(UserSchool.class);
    public static UserSchoolTable table = new UserSchoolTable();

    @DbId
    public DbString resource_uri;
    @DbUniqueIndex
    @DbCascadeDelete
    public DbElementField<School> school = new DbElementField<>(School.table);
    @DbOrder
    public DbInteger rank;
    public DbBoolean is_active;
    public DbString device_uuid;
    @DbCreationDate
    public DbString client_creation_date;
    @DbVersion(version = "7010", value = "true")
    public DbBoolean is_removable;

    public static class UserSchoolTable extends DbTable<UserSchool> {
        public UserSchoolTable() {
            super(UserSchool.class);
        }
    
        @Override
        public void upgradeTable(SQLiteDatabase db, int fromVersion) {
            // For fromVersion below 7012, super.upgradeTable is never called. From 7009 all three
            // steps run, from 7010 the last two, and from 7011 only the last.
            if (fromVersion < 7012) {
                if (fromVersion < 7010) {
                    // Rows are read before the table is dropped and rebuilt, then added back with
                    // true for rows that had is_new = 1 and false for those with 0, so that split
                    // survives the rebuild.
                    ArrayList<UserSchool> newSchools = getElementsByQuery("SELECT * FROM " + name + " WHERE is_new = 1", null, db);
                    ArrayList<UserSchool> syncedSchools = getElementsByQuery("SELECT * FROM " + name + " WHERE is_new = 0", null, db);
                    db.execSQL("DROP TABLE " + name);
                    createTable(db);
                    addAll(newSchools.toArray(), true, db);
                    addAll(syncedSchools.toArray(), false, db);
                }
                if (fromVersion < 7011) {
                    boolean dropOnerous = false;
                    // A row with no school, or a query that throws, empties the whole table and
                    // removes the stored sync date under the same key pattern User.forceUpdate
                    // writes for its table.
                    try {
                        ArrayList<UserSchool> invalidSchools = getElementsByQuery("SELECT * FROM " + name + " WHERE ifnull(school, '') = ''", null, db);
                        if (invalidSchools.size() > 0) dropOnerous = true;
                    } catch (SQLiteException e) {
                        Crashlytics.logException(e);
                        dropOnerous = true;
                    }
                    if (dropOnerous) {
                        LocalStorage.getInstance().remove("last_sync_date_" + name);
                        db.delete(name, null, null);
                    }
                }
                if (fromVersion < 7012) {
                    // Rows missing is_removable are marked removable and saved back, matching the
                    // constructor's value for new rows.
                    ArrayList<UserSchool> invalidSchools = getElementsByQuery("SELECT * FROM " + name + " WHERE ifnull(is_removable, '') = ''", null, db);
                    for (UserSchool school : invalidSchools) {
                        school.is_removable.set(true);
                    }
                    table.save(invalidSchools, true, db);
                }
            } else {
                super.upgradeTable(db, fromVersion);
            }
        }
    }

    public UserSchool() {
    }

    public UserSchool(int rank, School school) {
        this.rank.set(rank);
        this.school.setElement(school);
        is_active.set(true);
        is_removable.set(true);
    }
}
