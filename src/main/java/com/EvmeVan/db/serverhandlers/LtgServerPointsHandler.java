/*
 * Merges downloaded points-audit rows into the local table without duplicates, treating an event
 * uuid paired with its event's id as one audit. updateLocalTable loads local audits sharing the
 * downloaded uuids, maps each uuid to the set of event ids already stored, and adds only server
 * rows whose pair is absent. Uploads and downloads use the inherited flow.
 */
package com.EvmeVan.db.serverhandlers;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.PointsAudit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class LtgServerPointsHandler extends LtgServerHandler {
    /**
     * The same table as the inherited field, typed so getBy returns PointsAudit rows.
     */
    DbTable<PointsAudit> table;

    public LtgServerPointsHandler(DbTable<?> table) {
        super(table);
        this.table = (DbTable<PointsAudit>) table;
    }

    @Override
    protected void updateLocalTable(DbElement[] elements, Object[] deletedIds) {
        String[] eventUuidArray = new String[elements.length];
        for (int i = 0; i < elements.length; i++) {
            PointsAudit pointsAudit = (PointsAudit) elements[i];
            eventUuidArray[i] = pointsAudit.event_uuid.getValue();
        }

        ArrayList<PointsAudit> localElements = table.getBy(PointsAudit.table.getFields().event_uuid, eventUuidArray);
        HashMap<String, HashSet<String>> fromUuidToTypes = new HashMap<>();

        for (PointsAudit pointsAudit: localElements){
            String eventUuid = pointsAudit.event_uuid.getValue();
            String eventTypeId = pointsAudit.event.getId().toString();
            if (!fromUuidToTypes.containsKey(eventUuid))
                fromUuidToTypes.put(eventUuid, new HashSet<String>());

            if (!fromUuidToTypes.get(eventUuid).contains(eventTypeId))
                fromUuidToTypes.get(eventUuid).add(eventTypeId);
        }

        // add only server audits whose event uuid and type are not already stored locally
        ArrayList<PointsAudit> elementsToAdd = new ArrayList<>();
        for (DbElement element: elements) {
            PointsAudit pointsAudit = (PointsAudit) element;
            HashSet<String> eventTypeIds = fromUuidToTypes.get(pointsAudit.event_uuid.getValue());

            // For example, if uuid u is stored locally with event e1, a server row (u, e1) is
            // skipped and (u, e2) is added.
            if (eventTypeIds==null ||
                    !eventTypeIds.contains(pointsAudit.event.getId().toString()))
                elementsToAdd.add(pointsAudit);
        }

        table.addAll(elementsToAdd, false);
    }
}
