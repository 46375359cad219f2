/*
 * Uploads with the creation-date rule of LtgServerCreationDateHandler but never downloads:
 * downloadData reports success with no data, and updateData only runs its callback.
 */
package com.EvmeVan.db.serverhandlers;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;

public class LtgServerStatisticsHandler extends LtgServerCreationDateHandler {
    public LtgServerStatisticsHandler(DbTable<?> table) {
        super(table);
    }

    @Override
    public void downloadData(DbTable.ServerDownloadCallback serverGetCallback) {
        serverGetCallback.onSuccess(null, null, null);
    }

    @Override
    public void updateData(DbElement[] elements, Object[] deletedIds, String getDate, Runnable callback) {
        callback.run();
    }
}
