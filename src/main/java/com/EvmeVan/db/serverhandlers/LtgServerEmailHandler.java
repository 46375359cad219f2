package com.EvmeVan.db.serverhandlers;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends each element as an email request and never downloads. Only elements whose request
 * succeeded are saved locally; a failed one is added again, to be sent by the next flush.
 */
public class LtgServerEmailHandler extends LtgServerHandler {
    public LtgServerEmailHandler(DbTable<?> table) {
        super(table);
    }

    @Override
    protected ServerRequest addElements(ArrayList<? extends DbElement> elements) {
        ArrayList<DbElement> postedElements = new ArrayList<>();
        // One request per element, so a single failure does not stop the rest.
        for (int i = 0; i < elements.size(); i++) {
            DbElement element = elements.get(i);
            JSONObject objectToSend = element.getJsonObject();
            ServerRequest serverRequest = new ServerRequest.Builder("utilities/send-email", ServerRequest.RequestName.ADD_ELEMENT)
                    .setObjectToUpload(objectToSend)
                    .build();
            serverRequest.executeSynchronized();

            if (serverRequest.isExecutionSuccess())
                postedElements.add(element);
            else
                table.add(element);
        }

        table.save(postedElements, false);
        // Returning null makes sendNewElements report success, so the flush clears the rows it
        // sent. A failed element was added again above as a new row, and the next flush sends it.
        return null;
    }

    @Override
    public void downloadData(DbTable.ServerDownloadCallback serverGetCallback) {
        // Nothing is fetched; the callback gets null elements, deleted ids and date.
        serverGetCallback.onSuccess(null, null, null);
    }

    @Override
    public void updateData(DbElement[] elements, Object[] deletedIds, String getDate, Runnable callback) {
        callback.run();
    }
}
