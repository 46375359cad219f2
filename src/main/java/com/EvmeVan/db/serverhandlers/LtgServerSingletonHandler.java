/*
 * Syncs a table that holds one row, addressed on the server by that row's id. addElements uses
 * only the first element. With an id, it fetches the server copy and sends an UPDATE_ELEMENT only
 * if the local creation date is later. Without an id, sendNewSingleton creates the row and makes
 * it the only local row. updateLocalTable keeps whichever copy has the later date.
 */
package com.EvmeVan.db.serverhandlers;

import android.text.TextUtils;
import android.util.Log;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LtgServerSingletonHandler extends LtgServerHandler {
    public LtgServerSingletonHandler(DbTable<?> table) {
        super(table);
    }

    @Override
    protected ServerRequest addElements(ArrayList<? extends DbElement> elements) {
        // sendNewElements calls this only with a non-empty list, and any elements past the first
        // are ignored.
        DbElement element = elements.get(0);
        ServerRequest request;

        if (element.getId().getValue() != null){
            String[] elementIdArray = element.getId().toString().split("/");
            String elementId = elementIdArray[elementIdArray.length-1];
            // The resource is the table name plus the id's last segment, so id "x/5" on table t
            // gives "t/5".
            String resourceName = table.name + "/" + elementId;
            request = new ServerRequest.Builder(resourceName, ServerRequest.RequestName.GET_ELEMENTS).build();
            // If this GET fails, the failed request is returned and the upload is reported as
            // failed.
            if (request.executeSynchronized()){
                ServerRequest.DownloadResults results = request.getDownloadResults();
                DbElement serverElement = table.createElements(results.elements)[0];
                String clientCreationDate = (String) element.getCreationDateField().getValue();
                String serverClientCreationDate = (String) serverElement.getCreationDateField().getValue();
                if (clientCreationDate!=null &&
                    (serverClientCreationDate==null ||
                            LtgUtilities.convertToDate(clientCreationDate).after(LtgUtilities.convertToDate(serverClientCreationDate)))){
                        JSONObject objectToUpload = element.getJsonObject();
                        // The id field is dropped from the body, since the id is already part of
                        // the resource path.
                        objectToUpload.remove(element.getId().getName());
                        request = new ServerRequest.Builder(resourceName, ServerRequest.RequestName.UPDATE_ELEMENT)
                                .setObjectToUpload(objectToUpload)
                                .build();
                        request.executeSynchronized();
                }
            }
        }
        else {
            request = sendNewSingleton(element);
        }

        // Returns the last request run: the update when one was sent, otherwise the successful
        // GET, so an older local row still counts as success.
        return request;
    }

    private ServerRequest sendNewSingleton(DbElement element){
        String resourceName = table.name;
        JSONObject objectToUpload = element.getJsonObject();
        ServerRequest serverRequest = new ServerRequest.Builder(resourceName, ServerRequest.RequestName.ADD_ELEMENT)
                .setObjectToUpload(objectToUpload).build();

        if (serverRequest.executeSynchronized()) {
            try {
                String responseMessage = serverRequest.getResponseMessage();
                String resourceUri = new JSONObject(responseMessage).getString("resource_uri");
                // The resource_uri from the server's reply becomes the element's id, so later
                // uploads take the update path.
                element.getId().set(resourceUri);
            } catch (JSONException e) {
                // A reply that can't be parsed is only logged; the element still becomes the
                // table's only row, without a server id.
                Log.d("LTG", "can't create singleton object: " + e.getMessage());
            }

            // Clearing the table before adding keeps exactly one row.
            table.removeAll();
            table.add(element, false);
        }

        return serverRequest;
    }

    @Override
    protected void updateLocalTable(DbElement[] elements, Object[] deletedIds) {
        DbElement serverElement = elements[0];
        DbElement localElement = table.getById(serverElement.getId().getValue());
        String value;
        if (localElement!=null)
            value = (String) localElement.getCreationDateField().getValue();
        else
            value = null;

        String serverClientCreationDate = (String) serverElement.getCreationDateField().getValue();
        // The server row replaces the local one when no local row or local date exists, or when
        // the server date is strictly later; equal dates keep the local row.
        if  (TextUtils.isEmpty(value) ||
                serverClientCreationDate!= null && LtgUtilities.convertToDate(serverClientCreationDate).after(LtgUtilities.convertToDate(value))){
            table.removeAll();
            table.add(serverElement, false);
        }
    }
}
