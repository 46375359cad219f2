package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Tutor;

/**
 * The user's connection to a tutor, made with the tutor's connect code. One row per tutor.
 */
@DbElement.DbVersion(version = "7004")
public class UserTutorConnection extends DbElement {
    public static final DbParcelable<UserTutorConnection> CREATOR = new DbParcelable<>(UserTutorConnection.class);
    public static DbTable<UserTutorConnection> table = new DbTable<>(UserTutorConnection.class);

    @DbCascadeDelete
    @DbUniqueIndex
    public DbElementField<Tutor> tutor = new DbElementField<>(Tutor.table);
    public DbBoolean is_connected;
    public DbString connect_code;
    @DbCreationDate
    public DbString client_creation_date;
    public DbString device_uuid;

    public UserTutorConnection() {
    }

    public UserTutorConnection(Tutor tutor) {
        this.tutor.setElement(tutor);
        is_connected.set(true);
    }
}
