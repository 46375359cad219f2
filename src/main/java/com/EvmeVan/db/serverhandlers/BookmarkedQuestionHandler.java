/*
 * Uploads bookmarked-question rows under the creation-date rule of its parent class. It looks for
 * existing server rows under two fields, question and pnr_question, instead of the table's single
 * unique-index field. Both lookups feed one map keyed by the unique-index string, so a row found
 * by either query counts as existing. A single ADD_UPDATE_ELEMENTS request then sends the rows
 * that win. Download and local-update behaviour is inherited unchanged.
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

public class BookmarkedQuestionHandler extends LtgServerCreationDateHandler{
    public BookmarkedQuestionHandler(DbTable<?> table) {
        super(table);
    }

    @Override
    protected ServerRequest addElements(ArrayList<? extends DbElement> elements) {
        // The current user's id is reduced to its last path segment, so "users/7" gives "7".
        String[] userIdArray = User.singleton.get().getId().toString().split("/");
        String userId = userIdArray[userIdArray.length-1];

        String[] filterValues = new String[elements.size()];
        for (int i = 0; i < filterValues.length; i++) {
            DbElement.DbProperty dbProperty = elements.get(i).getDbProperty(DbElement.DbUniqueIndex.class);
            filterValues[i] = dbProperty.toString();
            // Reference fields hold a URI, so only its last segment is used as the filter value;
            // other unique-index values are sent whole.
            if (DbElement.DbElementField.class.isAssignableFrom(dbProperty.getClass())){
                String[] uri = filterValues[i].split("/");
                filterValues[i] = uri[uri.length-1];
            }
        }

        ArrayList<DbElement> newElements = new ArrayList<>();
        HashMap<String, DbElement> indexToElement =  new HashMap<>();
        ServerRequest serverRequest;
        // query the server once per possible unique index field
        for (String uniqueIndexName: new String[]{"question", "pnr_question"}) {
            // The same filter values go into both queries, once for each field name.
            serverRequest = new ServerRequest.Builder(table.name, ServerRequest.RequestName.GET_ELEMENTS)
                    .setFilter(uniqueIndexName, filterValues)
                    .setUserId(userId)
                    .build();

            // If either lookup fails, nothing is uploaded and the failed request is returned, so
            // sendNewElements reports failure.
            if (!serverRequest.executeSynchronized())
                return serverRequest;

            ServerRequest.DownloadResults results = serverRequest.getDownloadResults();
            DbElement[] serverElements = table.createElements(results.elements);

            for (int i = 0; i < serverElements.length; i++) {
                String uniqueIndexValue = serverElements[i].getDbProperty(DbElement.DbUniqueIndex.class).toString();
                // A key found twice keeps the later row, so a pnr_question result overwrites a
                // question result with the same key.
                indexToElement.put(uniqueIndexValue, serverElements[i]);
            }
        }

        // Each element is decided once, against the server rows found under either field.
        for (DbElement element: elements) {
            String uniqueIndexValue = element.getDbProperty(DbElement.DbUniqueIndex.class).toString();
            if (indexToElement.containsKey(uniqueIndexValue)){
                String clientCreationDate = (String) element.getCreationDateField().getValue();
                String serverClientCreationDate = (String) indexToElement.get(uniqueIndexValue).getCreationDateField().getValue();
                // A matched element is sent only when it has a date and the server row has none,
                // or the local date is strictly later; equal dates or a missing local date leave
                // it out.
                if (clientCreationDate!=null &&
                        (serverClientCreationDate==null ||
                                LtgUtilities.convertToDate(clientCreationDate).after(LtgUtilities.convertToDate(serverClientCreationDate)))){
                    // The element takes the server row's id, so the upload updates that row.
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

        // The upload's outcome is not checked here; the returned request carries the success flag
        // and upload count.
        serverRequest.executeSynchronized();
        return serverRequest;
    }
}
