/*
 * Acts as the default bridge between a DbTable and the server. sendNewElements uploads rows,
 * downloadData fetches rows changed since the last sync, and updateData writes a download into the
 * local table and records the new sync date. Each method does its network or storage work on
 * AsyncTask's thread pool and reports through the given callback when done, so downloadData's
 * onSuccess supplies the elements, deleted ids and date that updateData takes. Subclasses override
 * addElements and updateLocalTable to change how uploads and local merges work. Sync dates live in
 * LocalStorage under one key per resource name of the table.
 */
package com.EvmeVan.db.serverhandlers;

import android.os.AsyncTask;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class LtgServerHandler implements DbTable.ServerHandler {
    protected DbTable<?> table;

    public LtgServerHandler(DbTable<?> table) {
        this.table = table;
    }

    public void sendNewElements(final ArrayList<? extends DbElement> elements, final DbTable.ServerSendCallback serverSendCallback){
        // A null or empty list reports success at once, without any request.
        if (elements != null && elements.size()>0) {
            new AsyncTask<Void, Void, Boolean>() {
                // Stays 0 when addElements returns null, so a failure count exists only for a real
                // request.
                private int numUploadedObjects;

                @Override
                protected Boolean doInBackground(Void... params) {
                    ServerRequest serverRequest = addElements(elements);
                    Boolean result;
                    // A null request from addElements counts as success.
                    if (serverRequest != null) {
                        numUploadedObjects = serverRequest.getNumUploadedObjects();
                        result = serverRequest.isExecutionSuccess();
                    } else
                        result = true;

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    if (aBoolean)
                        serverSendCallback.onSuccess();
                    else {
                        Log.e("LTG", "failed to upload table: " + table.name);
                        // The failure callback gets how many objects the server did accept.
                        serverSendCallback.onFailure(numUploadedObjects);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            serverSendCallback.onSuccess();
        }
    }

    /**
     * By default all elements go up in one ADD_UPDATE_ELEMENTS request, and its outcome is left
     * for sendNewElements to read.
     */
    protected ServerRequest addElements(ArrayList<? extends DbElement> elements){
        JSONObject[] objectsToSend = new JSONObject[elements.size()];
        for (int i = 0; i < elements.size(); i++)
            objectsToSend[i] = elements.get(i).getJsonObject();

        ServerRequest serverRequest = new ServerRequest.Builder(table.name, ServerRequest.RequestName.ADD_UPDATE_ELEMENTS)
                .setObjectsToUpload(objectsToSend).build();

        serverRequest.executeSynchronized();
        return serverRequest;
    }

    public void downloadData(final DbTable.ServerDownloadCallback serverGetCallback) {
        new AsyncTask<Void, Void, Boolean>() {
            private DbElement[] elements;
            private Object[] deletedIds;
            private String getDate;

            @Override
            protected Boolean doInBackground(Void... params) {
                // One GET is made per resource name of the table, and the results are concatenated
                // into one download.
                for (String resourceName : table.getNames()) {
                    String lastModifiedDate = LocalStorage.getInstance().get("last_sync_date_" + resourceName);

                    // Tables listed in LtgDatabase.contentTables count as static content: they
                    // request deleted ids too and are never filtered by device. A non-static table
                    // is filtered by device only once it has a stored sync date. A static table
                    // with no date falls back to a date from the app's string resources.
                    boolean isStaticContent = Arrays.asList(LtgDatabase.contentTables).contains(table);
                    boolean filterByDevice = isStaticContent ? false : true;
                    if (lastModifiedDate==null)
                        if (isStaticContent)
                            lastModifiedDate = LtgApp.getInstance().getString(R.string.ltg_property_last_modified_data);
                        else
                            filterByDevice = false;

                    String[] userIdArray = User.singleton.get().getId().toString().split("/");
                    String userId = userIdArray[userIdArray.length-1];

                    ServerRequest serverRequest = new ServerRequest.Builder(resourceName, ServerRequest.RequestName.GET_ELEMENTS)
                            .setModifiedDate(lastModifiedDate)
                            .setUserId(userId)
                            .setFilterByDevice(filterByDevice)
                            .setIcludeDeleted(isStaticContent)
                            .build();

                    // A failure on any resource aborts the whole download, discards partial
                    // results and ends in onFailure.
                    if (!serverRequest.executeSynchronized())
                        return false;

                    ServerRequest.DownloadResults results = serverRequest.getDownloadResults();

                    if (elements == null) {
                        elements = table.createElements(results.elements);
                        deletedIds = results.deletedIds;
                    }
                    else {
                        elements = LtgUtilities.concatenate(elements, table.createElements(results.elements));
                        deletedIds = LtgUtilities.concatenate(deletedIds, results.deletedIds);
                    }

                    // Only the first (earliest) resource's response date is kept, and it is later
                    // stored for every resource name.
                    if (getDate == null)
                        getDate = results.getDate;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (aBoolean){
                    serverGetCallback.onSuccess(elements, deletedIds, getDate);
                }
                else {
                    Log.e("LTG", "failed to download table: " + table.name);
                    serverGetCallback.onFailure();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateData(final DbElement[] elements, final Object[] deletedIds, final String getDate, final Runnable callback) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // The table is touched only when there are rows or deleted ids, but the sync date
                // below is stored either way.
                if (elements != null && elements.length>0 ||
                        deletedIds != null && deletedIds.length>0) {
                    updateLocalTable(elements, deletedIds);
                }

                for (String resourceName : table.getNames()) {
                    // Every resource name gets the same date, which downloadData sends as the
                    // modified date next time.
                    LocalStorage.getInstance().set("last_sync_date_" + resourceName, getDate);
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // The callback runs on the main thread once the table and dates are written.
                callback.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void updateLocalTable(final DbElement[] elements, final Object[] deletedIds) {
        boolean isStaticContent = Arrays.asList(LtgDatabase.contentTables).contains(table);
        // For static content, rows with the downloaded ids are removed first so the download
        // replaces them; other tables have rows appended.
        if (isStaticContent && elements !=null) {
            ArrayList<Object> elementIds = new ArrayList<>();
            for (DbElement element: elements)
                elementIds.add(element.getId().getValue());

            Object[] elementIdsToRemove = elementIds.toArray();
            table.removeByIds(elementIdsToRemove);
        }

        table.addAll(elements, false);

        // Deleted ids from the server are applied only to static content, after the new rows are
        // added.
        if (isStaticContent && deletedIds!=null)
                table.removeByIds(deletedIds);
    }
}
