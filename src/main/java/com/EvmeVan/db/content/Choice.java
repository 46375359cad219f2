/*
 * Stores one answer choice of a Question, linked through a DbElementField to Question.table and
 * ordered by index, with a correctness flag and body text. ChoiceTable adds a reset step to the
 * base schema upgrade.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Choice extends DbElement {
    public static final ChoiceTable table = new ChoiceTable();
    public static final DbParcelable<Choice> CREATOR = new DbParcelable<>(Choice.class);

    public
    @DbId
    DbString resource_uri;
    /**
     * The 7013 on uuid is the same threshold that upgradeTable below uses to wipe older choice
     * rows.
     */
    @DbVersion(version = "7013")
    public DbString uuid;
    public DbElementField<Question> question = new DbElementField<>(Question.table);
    @DbOrder
    public DbInteger index;
    public DbBoolean is_correct;
    public DbString body;

    public static class ChoiceTable extends DbTable<Choice> {
        public ChoiceTable() {
            super(Choice.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            // The base DbTable upgrade runs first, so the deletion below acts on the table after
            // its schema has been brought up to date.
            super.upgradeTable(db, oldVersion);

            // Databases older than 7013 lose every stored choice together with this table's
            // "last_sync_date_" entry, so neither rows nor a sync date from before 7013 survive.
            if (oldVersion < 7013) {
                LocalStorage.getInstance().remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }
    }
}
