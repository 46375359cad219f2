/*
 * Declares the columns of a per-section statistics row for the user: a score, the average
 * duration, and the answered and correct question counts, plus the device id and creation date.
 * The section reference carries the unique-index and cascade-delete markers.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Section;

@DbElement.DbVersion(version = "7004")
public class UserSectionStatistics extends DbElement {
    public static final DbTable<UserSectionStatistics> table = new DbTable<>(UserSectionStatistics.class);
    public static final DbParcelable<UserSectionStatistics> CREATOR = new DbParcelable<>(UserSectionStatistics.class);

    @DbId
    public DbString resource_uri;
    @DbUniqueIndex
    @DbCascadeDelete
    public DbElementField<Section> section = new DbElementField<>(Section.table);
    public DbInteger score;
    public DbString device_uuid;
    public DbInteger average_duration;
    public DbInteger answered_questions;
    public DbInteger correct_questions;
    @DbCreationDate
    public DbString client_creation_date;
}
