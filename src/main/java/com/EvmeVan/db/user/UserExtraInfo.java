/*
 * Declares a per-user flag row for one AppGeneralData item: whether it is active, plus the device
 * id and creation date. The item reference carries the unique-index and cascade-delete markers.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.AppGeneralData;

@DbElement.DbVersion(version = "7006")
public class UserExtraInfo extends DbElement {
    public static final DbParcelable<UserExtraInfo> CREATOR = new DbParcelable<>(UserExtraInfo.class);
    public static DbTable<UserExtraInfo> table = new DbTable<>(UserExtraInfo.class);

    @DbId
    public DbString resource_uri;
    @DbUniqueIndex
    @DbCascadeDelete
    public DbElementField<AppGeneralData> info_item = new DbElementField<>(AppGeneralData.table);
    public DbBoolean is_active;
    public DbString device_uuid;
    @DbCreationDate
    public DbString client_creation_date;
    
}
