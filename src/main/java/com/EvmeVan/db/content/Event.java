/*
 * Describes a dated item tied to a School through School.table, with string start and end dates, a
 * title, body, url and an all-day flag. start_date carries the DbOrder marker.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

@DbElement.DbVersion(version = "7010")
public class Event extends DbElement {
    public static final DbTable<Event> table = new DbTable<>(Event.class);
    public static final DbParcelable<Event> CREATOR = new DbParcelable<>(Event.class);

    public @DbId
    DbElement.DbString resource_uri;
    public DbElement.DbString uuid;
    public DbElement.DbElementField<School> school = new DbElement.DbElementField<>(School.table);
    public @DbElement.DbOrder
    DbElement.DbString start_date;
    public DbElement.DbString end_date;
    public DbElement.DbString title, body, url;


    public DbElement.DbBoolean is_all_day;
}
