/*
 * Declares the columns of a per-concept statistics row for the user: a score, the average
 * duration, and the answered and correct question counts, plus the device id and creation date.
 * The concept reference carries the unique-index and cascade-delete markers.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Concept;

@DbElement.DbVersion(version = "7004")
public class UserConceptStatistics extends DbElement {
    public static final DbTable<UserConceptStatistics> table = new DbTable<>(UserConceptStatistics.class);
    public static final DbParcelable<UserConceptStatistics> CREATOR = new DbParcelable<>(UserConceptStatistics.class);

    @DbId
    public DbString resource_uri;
    @DbUniqueIndex
    @DbCascadeDelete
    public DbElementField<Concept> concept = new DbElementField<>(Concept.table);
    public DbInteger score;
    public DbString device_uuid;
    public DbInteger average_duration;
    public DbInteger answered_questions;
    public DbInteger correct_questions;
    @DbCreationDate
    public DbString client_creation_date;
}
