/*
 * Records one bookmarked flashcard and keeps a copy of the flashcard's status in its own status
 * column. The table's fixTable compares that copy with the flashcard table. It rewrites the copy
 * wherever it is null, empty or no longer equal, with one update per flashcard inside a single
 * transaction.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Flashcard;

import java.util.ArrayList;

public class BookmarkedFlashcard extends DbElement {
    @DbElement.DbId
    @DbVersion(version="7004")
    public DbElement.DbString resource_uri;

    @DbCascadeDelete
    @DbUniqueIndex
    public DbElement.DbElementField<Flashcard> flashcard = new DbElement.DbElementField<Flashcard>(Flashcard.table);
    @DbVersion(version="7004", value="true")
    @DbFilter(values = "true")
    public DbBoolean is_bookmarked;
    @DbCreationDate
    @DbVersion(version="7004")
    public DbString client_creation_date;

    @DbVersion(version="7001", value = "6")
    @DbFilter(values = "6", debugValues = "6")
    public DbInteger status;

    @DbVersion(version="7004", value="")
    public DbString device_uuid;

    public BookmarkedFlashcard() {
    }

    /**
     * Only the flashcard reference and its status are set here; device_uuid and
     * client_creation_date are not.
     */
    public BookmarkedFlashcard(Flashcard flashcard) {
        this.flashcard.setElement(flashcard);
        status.set(flashcard.status.getValue());
    }

    public static class BookmarkedFlashcardTable extends DbTable<BookmarkedFlashcard> {

        public BookmarkedFlashcardTable() {
            super(BookmarkedFlashcard.class);
        }

        @Override
        public void fixTable(SQLiteDatabase db) {
            super.fixTable(db);

            // Null and empty statuses are tested on their own because a NULL status never
            // satisfies the != comparison. DISTINCT yields one row per flashcard, however many
            // bookmarks point to it.
            String query = "SELECT DISTINCT flashcard.resource_uri, flashcard.status FROM bookmarkedflashcard LEFT JOIN flashcard ON bookmarkedflashcard.flashcard = flashcard.resource_uri WHERE bookmarkedflashcard.status is null OR bookmarkedflashcard.status = '' OR bookmarkedflashcard.status != flashcard.status";
            Cursor cursor = db.rawQuery(query, null);

            ArrayList<String> flashcard_ids = new ArrayList<String>();
            ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();

            // Flashcard ids and their new values sit in parallel lists, so the cursor can close
            // before the updates run.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    flashcard_ids.add(cursor.getString(cursor.getColumnIndex("resource_uri")));
                    ContentValues cv = new ContentValues();
                    cv.put("status", cursor.getString(cursor.getColumnIndex("status")));
                    cvs.add(cv);
                } while (cursor.moveToNext());
            }

            cursor.close();

            if (flashcard_ids.size() > 0) {
                // Each update sets the status on every bookmark of that flashcard, and the single
                // transaction commits them together.
                db.beginTransaction();
                for (int i = 0; i < flashcard_ids.size(); i++) {
                    db.update(this.name, cvs.get(i), "flashcard = ?", new String[]{flashcard_ids.get(i)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    public static final BookmarkedFlashcardTable table = new BookmarkedFlashcardTable();
    public static final DbParcelable<BookmarkedFlashcard> CREATOR = new DbParcelable<BookmarkedFlashcard>(BookmarkedFlashcard.class);
}
