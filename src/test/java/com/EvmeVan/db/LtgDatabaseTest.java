/*
 * Checks that opening LtgDatabase builds its schema and stores rows. Each table in
 * LtgDatabase.tables must appear in SQLite's catalogue, and a Category and an Attempt written
 * through their table objects must read back with the same field values.
 */
package com.EvmeVan.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.user.Attempt;

import com.EvmeVan.LtgTestCase;

import org.junit.Test;

import java.util.ArrayList;

public class LtgDatabaseTest extends LtgTestCase {

    @Test
    public void createsEveryTable() {
        SQLiteDatabase database = LtgDatabase.getInstance().getReadableDatabase();
        // The count is fixed here, so adding a table to the list or dropping one means changing
        // this number too.
        assertEquals(34, LtgDatabase.tables.length);
        for (DbTable<?> table : LtgDatabase.tables) {
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table.name});
            // moveToFirst is false when the catalogue query matched nothing, and the table name is
            // the assertion message, so a failure names the absent table.
            assertTrue(table.name, cursor.moveToFirst());
            cursor.close();
        }
    }

    @Test
    public void aContentRowAndAUserRowMakeTheRoundTrip() {
        // Called only for its side effect, so the database is open before the table objects below
        // use it.
        LtgDatabase.getInstance();
        Category category = new Category();
        category.resource_uri.set("/api/v1/category/1/");
        category.title.set("Verbal");
        category.max_number_of_questions.set(20);
        Category.table.add(category, false);

        Category stored = Category.table.getById("/api/v1/category/1/");
        assertEquals("Verbal", stored.title.getValue());
        assertEquals(Integer.valueOf(20), stored.max_number_of_questions.getValue());

        Attempt attempt = new Attempt();
        attempt.question.setId("/api/v1/question/7/");
        attempt.is_correct.set(true);
        attempt.duration.set(42);
        attempt.status.set(6);
        Attempt.table.add(attempt);

        ArrayList<Attempt> attempts = Attempt.table.getAll();
        // Exactly one row is expected, so the attempt table has to start this test empty.
        assertEquals(1, attempts.size());
        assertEquals("/api/v1/question/7/", attempts.get(0).question.getId());
        assertEquals(Boolean.TRUE, attempts.get(0).is_correct.getValue());
        assertEquals(Integer.valueOf(42), attempts.get(0).duration.getValue());
    }
}
