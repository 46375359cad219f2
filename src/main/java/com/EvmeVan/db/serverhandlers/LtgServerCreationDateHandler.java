/*
 * Uploads and downloads rows whose conflicts are settled by a creation-date field, so the copy
 * with the later date wins in each direction. On upload, addElements first fetches the current
 * user's server rows that match the elements' unique-index values. It then sends the rows the
 * server lacks, plus rows whose local date is later, reusing the server id for the latter. On
 * download, updateLocalTable drops server rows whose local copy is later and swaps in the rest by
 * unique index. The rest of the sync flow comes from LtgServerHandler.
 */
package com.EvmeVan.db.serverhandlers;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LtgServerCreationDateHandler extends LtgServerHandler {
    public LtgServerCreationDateHandler(DbTable<?> table) {
        super(table);
    }

    @Override
    protected ServerRequest addElements(ArrayList<? extends DbElement> elements) {
        String[] userIdArray = User.singleton.get().getId().toString().split("/");
        String userId = userIdArray[userIdArray.length-1];

        String[] filterValues = new String[elements.size()];
        for (int i = 0; i < filterValues.length; i++) {
            DbElement.DbProperty dbProperty = elements.get(i).getDbProperty(DbElement.DbUniqueIndex.class);
            filterValues[i] = dbProperty.toString();
            if (DbElement.DbElementField.class.isAssignableFrom(dbProperty.getClass())){
                String[] uri = filterValues[i].split("/");
                filterValues[i] = uri[uri.length-1];
            }
        }

        // The server filter field is the name of the table's unique-index property.
        String uniqueIndexName = table.getFields().getDbProperty(DbElement.DbUniqueIndex.class).getName();
        ServerRequest serverRequest = new ServerRequest.Builder(table.name, ServerRequest.RequestName.GET_ELEMENTS)
                .setFilter(uniqueIndexName, filterValues)
                .setUserId(userId)
                .build();

        // A failed lookup returns before any upload, so the caller sees the failure and uploads
        // nothing.
        if (!serverRequest.executeSynchronized())
            return serverRequest;

        ServerRequest.DownloadResults results = serverRequest.getDownloadResults();
        DbElement[] serverElements = table.createElements(results.elements);

        HashMap<String, DbElement> indexToElement =  new HashMap<>();
        for (int i = 0; i < serverElements.length; i++) {
            String uniqueIndexValue = serverElements[i].getDbProperty(DbElement.DbUniqueIndex.class).toString();
            // Keys use the full unique-index string, the same form read from each local element
            // below.
            indexToElement.put(uniqueIndexValue, serverElements[i]);
        }

        // upload new elements, and existing ones only if the local copy is newer
        ArrayList<DbElement> newElements = new ArrayList<>();
        for (DbElement element: elements) {
            String uniqueIndexValue = element.getDbProperty(DbElement.DbUniqueIndex.class).toString();
            if (indexToElement.containsKey(uniqueIndexValue)){
                String clientCreationDate = (String) element.getCreationDateField().getValue();
                String serverClientCreationDate = (String) indexToElement.get(uniqueIndexValue).getCreationDateField().getValue();
                // For example, a local date later than the server's sends the row, and a server
                // row with no date is always overwritten by a dated local row. A local row with no
                // date is never sent when a server copy exists.
                if (clientCreationDate!=null &&
                    (serverClientCreationDate==null ||
                        LtgUtilities.convertToDate(clientCreationDate).after(LtgUtilities.convertToDate(serverClientCreationDate)))){
                    // Reusing the server id makes the upload update the existing row.
                    element.getId().set(indexToElement.get(uniqueIndexValue).getId().toString());
                    newElements.add(element);
                }
            }
            else {
                newElements.add(element);
            }
        }

        JSONObject[] objectsToUpload = new JSONObject[newElements.size()];
        for (int i = 0; i < newElements.size(); i++) {
            objectsToUpload[i] = newElements.get(i).getJsonObject();
        }

        serverRequest = new ServerRequest.Builder(table.name, ServerRequest.RequestName.ADD_UPDATE_ELEMENTS)
                .setObjectsToUpload(objectsToUpload)
                .build();

        // Success is not checked here; sendNewElements reads it and the upload count from the
        // returned request.
        serverRequest.executeSynchronized();
        return serverRequest;
    }

    @Override
    protected void updateLocalTable(DbElement[] elements, Object[] deletedIds) {
        // The unique-index property's name is used both to find and to remove local rows.
        DbElement.DbProperty uniqueIndex = table.getFields().getDbProperty(DbElement.DbUniqueIndex.class);
        HashMap<Object, DbElement> indexToElement =  new HashMap<>();

        for (DbElement element: elements) {
            indexToElement.put(element.getDbProperty(DbElement.DbUniqueIndex.class).toString(), element);
        }

        Object[] serverElementIds = indexToElement.keySet().toArray();
        // Fetches every local row, ignoring the table's filters, whose unique-index value matches
        // a downloaded row.
        ArrayList<? extends DbElement> localElements = (ArrayList<? extends DbElement>) table.noFilters().getBy(uniqueIndex.getName(), serverElementIds);

        // keep local elements that are newer than their server copy
        for (DbElement localElement: localElements) {
            String indexValue = localElement.getDbProperty(DbElement.DbUniqueIndex.class).toString();
            DbElement serverElement = indexToElement.get(indexValue);
            String clientCreationDate = (String) localElement.getCreationDateField().getValue();
            String serverClientCreationDate = (String) serverElement.getCreationDateField().getValue();

            // A local row with a strictly later date wins, and its server copy is dropped; with
            // equal dates the server copy still replaces the local one.
            if (LtgUtilities.convertToDate(clientCreationDate).after(LtgUtilities.convertToDate(serverClientCreationDate))){
                indexToElement.remove(indexValue);
            }
        }

        // Skips all table writes when every downloaded row lost to a newer local copy.
        if (indexToElement.size()>0) {
            Object[] elementIdsToRemove = indexToElement.keySet().toArray();
            // Local rows with these index values are removed first, then the server rows are
            // added, so each surviving server row replaces its local copy.
            table.removeBy(uniqueIndex.getName(), elementIdsToRemove);
            Object[] elementsToAdd = indexToElement.values().toArray();
            table.addAll(elementsToAdd, false);
        }
    }
}
