/*
 * Stores a school row with profile, location and contact details, plus two flags, is_approved and
 * havePrograms, each carrying a true filter. The table's repair step sets havePrograms to 1
 * everywhere, then to 0 for schools that no program row references. It then deletes schools that
 * lack a list display name. Upgrades from before 7010 drop the stored rows and their sync date
 * key. Equality is decided by resource_uri.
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

@DbElement.DbVersion(version = "7004")
public class School extends DbElement {

    public static final SchoolTable table = new SchoolTable();
    public static final DbParcelable<School> CREATOR = new DbParcelable<School>(School.class);

    public static class SchoolTable extends DbTable<School> {

        public SchoolTable() {
            super(School.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            if (oldVersion < 7010) {
                // reset the "last sync date" to delete all downloaded data
                LocalStorage storage = LocalStorage.getInstance();
                storage.remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }

        @Override
        public void fixTable(SQLiteDatabase db) {
            super.fixTable(db);

            // reset having programs flag
            ContentValues cv = new ContentValues();
            cv.put("havePrograms", 1);
            db.update(name, cv, null, null);
            try {
                // The left join leaves program columns null where no program names this school, so
                // the WHERE keeps exactly the schools without programs.
                String query = "SELECT school.resource_uri FROM school LEFT JOIN program ON school.resource_uri = program.school WHERE program.school IS NULL";
                Cursor c = db.rawQuery(query, null);
                if (c.getCount() > 0) { // then update them
                    String[] uris = new String[c.getCount()]; // resource uris to update
                    String where = "resource_uri IN (";

                    // generate "where" and "uris"
                    if (c != null && c.moveToFirst()) {
                        do {
                            // The cursor position indexes uris, which keeps each value aligned
                            // with one placeholder added below.
                            uris[c.getPosition()] = c.getString(c.getColumnIndex("resource_uri"));
                            where += "?,";
                        } while (c.moveToNext());
                    }
                    c.close();

                    // add ")"
                    where = where.substring(0, where.length() - 1) + ")";

                    // update all schools without programs
                    cv.put("havePrograms", 0);
                    // cv is reused with havePrograms now set to 0; e.g. two matches run the update
                    // with "resource_uri IN (?,?)" and two values.
                    db.update(name, cv, where, uris);
                } else {
                    c.close();
                }
            } catch (Exception e) {
                // A failed query is only logged, so the flags set to 1 above stay for every
                // school; the delete below still runs because it sits outside the try.
                Log.e("LTG", "can't get the program status values: " + e.getMessage());
            }

            // now delete all schools with empty "list_display_name"
            db.delete(name, "list_display_name IS NULL OR list_display_name = ''", null);
        }

    }

    @DbElement.DbId
    public DbString resource_uri;

    public DbString logo;
    public DbString building_image;
    /**
     * Inside SchoolTable, name means the inherited table name, not this field, since the nested
     * static class has no School instance.
     */
    public DbString name;
    public DbString tags;
    public DbString list_display_name;

    public DbString address;

    public DbString program;

    public DbInteger average_score;
    public DbString average_gpa;
    public DbString acceptance_rate;
    public DbString class_size;

    @DbElement.DbVersion(version = "7006")
    public DbString city;
    @DbElement.DbVersion(version = "7006")
    public DbString country;
    @DbElement.DbVersion(version = "7006")
    public DbString world_region;
    @DbElement.DbVersion(version = "7006")
    public DbString longitude;
    @DbElement.DbVersion(version = "7006")
    public DbString latitude;

    @DbElement.DbVersion(version = "7010")
    public DbString website_url;
    @DbElement.DbVersion(version = "7010")
    public DbString video_url;
    @DbElement.DbVersion(version = "7010")
    public DbString phone_number;
    @DbElement.DbVersion(version = "7010")
    public DbString uuid;
    @DbElement.DbVersion(version = "7010", value = "true")
    @DbElement.DbFilter(values = "true")
    public DbBoolean is_approved;

    @DbElement.DbVersion(version = "7014", value = "true")
    @DbElement.DbFilter(values = "true")
    public DbBoolean havePrograms;

    @Override
    public boolean equals(Object o) {
        // Two separately loaded copies of one school compare equal when their resource_uri strings
        // match.
        return o == this ||
                (o instanceof  School && ((School) o).resource_uri.getValue().equals(resource_uri.getValue()));
    }
}
