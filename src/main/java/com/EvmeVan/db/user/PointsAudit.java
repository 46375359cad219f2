/*
 * Links a points event to a device uuid, a token and an event uuid, with a table and parcel
 * creator built from the class.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.PointsEvent;

@DbElement.DbVersion(version = "7006")
public class PointsAudit extends DbElement {
    @DbCascadeDelete
    public DbElement.DbElementField<PointsEvent> event = new DbElement.DbElementField<PointsEvent>(PointsEvent.table);
    public DbElement.DbString device_uuid;
    public DbElement.DbString token;
    public DbElement.DbString event_uuid;

    public PointsAudit() {
    }

    /**
     * Only the event reference is set; device_uuid, token and event_uuid stay unset.
     */
    public PointsAudit(PointsEvent event)
    {
        this.event.setElement(event);
    }

    public static DbTable<PointsAudit> table = new DbTable<PointsAudit>(PointsAudit.class);
    public static final DbParcelable<PointsAudit> CREATOR = new DbParcelable<PointsAudit>(PointsAudit.class);

}
