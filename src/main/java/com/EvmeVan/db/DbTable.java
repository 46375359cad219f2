/*
 * Maps one DbElement subclass onto a SQLite table named after the class, and builds its schema,
 * queries, inserts, updates and deletes by reflecting over the element's public fields. Reads pass
 * through getWithFilterAndOrder, which appends class-level filter and order clauses before
 * getElementsByQuery turns cursor rows into element instances. The one-shot modifiers getIds,
 * noFilters and addOrder set state on the table object, and the next query that reads that state
 * clears it, so a chain such as noFilters().getBy(...) affects only that query. Each row carries
 * an is_new flag: flush sends the flagged rows through a replaceable ServerHandler and clears the
 * flag for the rows reported as uploaded, while downloadData followed by updateData stages server
 * changes and hands them over.
 */
package com.EvmeVan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.EvmeVan.db.DbElement.DbElementField;
import com.EvmeVan.db.DbElement.DbElementListField;
import com.EvmeVan.db.DbElement.DbField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbTable<T extends DbElement> {
    /**
     * In onFailure, numUploaded is the count of leading elements the server accepted, and flush
     * clears is_new for that many rows in send order.
     */
    public interface ServerSendCallback {
        void onSuccess();

        void onFailure(int numUploaded);
    }

    /**
     * Any argument of onSuccess may be null: the default handler passes three nulls, and
     * isNewDataDownloaded checks each one before use.
     */
    public interface ServerDownloadCallback {
        void onSuccess(DbElement[] elements, Object[] deletedIds, String getDate);

        void onFailure();
    }

    /**
     * Supplies the server side of flush, downloadData and updateData, each of which finishes
     * through the callback passed in.
     */
    public interface ServerHandler {
        void sendNewElements(ArrayList<? extends DbElement> elements, ServerSendCallback serverSendCallback);

        void downloadData(ServerDownloadCallback serverDownloadCallback);

        void updateData(DbElement[] elements, Object[] deletedIds, String getDate, Runnable callback);
    }

    /**
     * Holds the result of the last successful download until updateData forwards it to the
     * handler.
     */
    public class ServerUpdates {
        public DbElement[] downloadedElements;
        public Object[] deletedIds;
        public String getDate;
    }

    /**
     * Stays null until downloadData first runs, and isNewDataDownloaded and updateData dereference
     * it, so downloadData must be called before either of them.
     */
    private ServerUpdates serverUpdates;

    private ServerHandler serverHandler;

    /**
     * Replaces the default handler set in the constructor; the new one is used by every later
     * flush, download and update.
     */
    public void setServerHandler(ServerHandler newHandler) {
        serverHandler = newHandler;
    }

    /**
     * Used as the table name and as the prefix of index names, and qualifies columns in the join
     * built by fixTable.
     */
    public String name;

    private Class<T> elementType;

    public DbTable(Class<T> elementType) {
        this.elementType = elementType;
        // Locale.ENGLISH keeps the lowercase name the same on every device locale, so a class
        // named Trip always maps to table trip.
        name = this.elementType.getSimpleName().toLowerCase(Locale.ENGLISH);
        // The default handler reports success at once without contacting anything, so a table
        // without its own handler works offline, and its flush clears every is_new flag.
        serverHandler = new ServerHandler() {
            @Override
            public void sendNewElements(ArrayList<? extends DbElement> elements, ServerSendCallback serverSendCallback) {
                serverSendCallback.onSuccess();
            }

            @Override
            public void downloadData(ServerDownloadCallback serverDownloadCallback) {
                serverDownloadCallback.onSuccess(null, null, null);
            }

            @Override
            public void updateData(DbElement[] elements, Object[] deletedIds, String getDate, Runnable callback) {
                callback.run();
            }
        };
    }

    public Class<T> getElementType() {
        return this.elementType;
    }

    public String[] getNames() {
        return new String[] {this.name};
    }

    public void createTable(SQLiteDatabase database) {
        try {
            // Every table gets the _id key and the is_new column; addAll and save write is_new,
            // and flush and clearIsNew read it.
            String sqlQuery = "CREATE TABLE " + name + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, is_new BOOLEAN";
            for (Field tableField: elementType.getFields()) {
                // Only direct subclasses of DbField count here, and the column type follows the
                // exact class; a direct subclass outside the four listed gets a column with no
                // declared type.
                if (tableField.getType().getSuperclass() == DbElement.DbField.class) {
                    String fieldName = tableField.getName();
                    // When isKeyword reports the name as a keyword it is wrapped in brackets, so a
                    // field named order becomes [order]; every query in this class builds names
                    // the same way.
                    if (LtgDatabase.getInstance().isKeyword(fieldName)) fieldName = "[" + fieldName + "]";
                    sqlQuery += ("," + fieldName);
                    if (tableField.getType() == DbElement.DbString.class || tableField.getType() == DbElement.DbMultiLang.class)
                        sqlQuery += " STRING";
                    else if (tableField.getType() == DbElement.DbInteger.class) sqlQuery += " INTEGER";
                    else if (tableField.getType() == DbElement.DbBoolean.class) sqlQuery += " BOOLEAN";
                } else if (tableField.getType() == DbElement.DbElementField.class) {
                    // A reference is stored as the referenced element's id text, which is what
                    // save writes for it.
                    sqlQuery += ("," + tableField.getName() + " STRING");
                } else if (tableField.getType() == DbElement.DbElementListField.class) {
                    // A list of references is stored as Arrays.toString of its ids, for example
                    // "[a, b]", which matches what save writes.
                    sqlQuery += ("," + tableField.getName() + " STRING");
                }
            }
            sqlQuery += ")";
            // Indexes are created only after this statement, because CREATE INDEX needs the table
            // to exist.
            database.execSQL(sqlQuery);
            for (Field tableField: elementType.getFields()) {
                String fieldName = tableField.getName();
                if (LtgDatabase.getInstance().isKeyword(fieldName)) fieldName = "[" + fieldName + "]";
                if (tableField.getAnnotation(DbElement.DbIndex.class) != null) {
                    // The index name uses the unbracketed field name, so field date in table trip
                    // gives index trip_date; a field that carries both DbIndex and DbUniqueIndex
                    // gets only this non-unique index.
                    sqlQuery = "CREATE INDEX " + name + "_" + tableField.getName() + " ON " + name + "(" + fieldName + ")";
                    database.execSQL(sqlQuery);
                } else if (tableField.getAnnotation(DbElement.DbUniqueIndex.class) != null || tableField.getAnnotation(DbElement.DbId.class) != null) {
                    sqlQuery = "CREATE UNIQUE INDEX " + name + "_" + tableField.getName() + " ON " + name + "(" + fieldName + ")";
                    database.execSQL(sqlQuery);
                }
            }
        } catch (Exception e) {
            // Any failure, such as the table already existing, is only logged, and the statements
            // after the failing one are skipped.
            Log.e("LTG", "can't create table: " + e.getMessage());
        }
    }

    public void upgradeTable(SQLiteDatabase database, int oldVersion) {
        // A class-level DbVersion newer than oldVersion means the whole table is new in that
        // version, so it is created from scratch and the per-column pass is skipped.
        if (elementType.getAnnotation(DbElement.DbVersion.class) != null) {
            // The version text is parsed as an int outside any try, so a non-numeric value throws
            // NumberFormatException to the caller.
            int version = Integer.parseInt(elementType.getAnnotation(DbElement.DbVersion.class).version());
            // With version "3", an oldVersion of 2 creates the table, while an oldVersion of 3
            // falls through to add the newer columns.
            if (version > oldVersion) {
                createTable(database);
                return;
            }
        }

        for (Field tableField : elementType.getFields()) {
            if (tableField.getAnnotation(DbElement.DbVersion.class) != null) {
                int version = Integer.parseInt(tableField.getAnnotation(DbElement.DbVersion.class).version());
                if (version > oldVersion) {
                    String sqlQuery = "ALTER TABLE " + name + " ADD COLUMN ";
                    // value() holds the column default, and an empty string means no DEFAULT
                    // clause is added.
                    String defaultValue = tableField.getAnnotation(DbElement.DbVersion.class).value();
                    if (tableField.getType().getSuperclass() == DbElement.DbField.class) {
                        String fieldName = tableField.getName();
                        if (LtgDatabase.getInstance().isKeyword(fieldName)) fieldName = "[" + fieldName + "]";
                        sqlQuery += fieldName;
                        if (tableField.getType() == DbElement.DbString.class || tableField.getType() == DbElement.DbMultiLang.class) {
                            sqlQuery += " STRING";
                            // A string default is appended as written, so it must already be a
                            // valid SQL literal, including its quotes.
                            if (!defaultValue.isEmpty()) sqlQuery += " DEFAULT " + defaultValue;
                        } else if (tableField.getType() == DbElement.DbInteger.class) {
                            sqlQuery += " INTEGER";
                            // Parsing the int checks the default; non-numeric text throws out of
                            // this method, because this step sits outside the try below.
                            if (!defaultValue.isEmpty()) sqlQuery += " DEFAULT " + Integer.parseInt(defaultValue);
                        } else if (tableField.getType() == DbElement.DbBoolean.class) {
                            sqlQuery += " BOOLEAN";
                            // Booleans are stored as 1 or 0, so "true" gives DEFAULT 1 and any
                            // other text gives DEFAULT 0.
                            if (!defaultValue.isEmpty()) sqlQuery += " DEFAULT " + (Boolean.parseBoolean(defaultValue) ? "1" : "0");
                        }
                    } else if (tableField.getType() == DbElement.DbElementField.class) {
                        // Reference and list columns are added without a default, so existing rows
                        // hold NULL in them.
                        sqlQuery += tableField.getName() + " STRING";
                    } else if (tableField.getType() == DbElement.DbElementListField.class) {
                        sqlQuery += tableField.getName() + " STRING";
                    }

                    // Each ALTER runs in its own try, so a column that already exists is logged
                    // and the remaining columns are still added.
                    try {
                        database.execSQL(sqlQuery);
                    } catch (Exception e) {
                        Log.e("LTG", "the column is already exsits in table: " + name + " - " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * A failure stops the loop, so the slots after the failing element stay null in the returned
     * array.
     */
    public DbElement[] createElements(JSONArray elements) {
        DbElement[] dbElements = new DbElement[elements.length()];
        try {
            for (int i = 0; i < elements.length(); i++) {
                dbElements[i] = elementType.newInstance();
                dbElements[i].setValues(elements.getJSONObject(i));
            }
        } catch (Exception e) {
            Log.e("LTG", "failed to create elements: " + e.getMessage());
        }
        return dbElements;
    }

    public DbElement createElement(JSONObject data) {
        // Any failure returns null rather than a partly filled element.
        DbElement newElement = null;
        try {
            newElement = elementType.newInstance();
            newElement.setValues(data);
        } catch (Exception e) {
            Log.e("LTG", "failed to create element: " + e.getMessage());
            newElement = null;
        }
        return newElement;
    }

    /**
     * Set by getIds() and read and reset by getElementsByQuery.
     */
    private boolean isGetIds = false;
    public ArrayList<T> getElementsByQuery(String query, String[] selectionArgs) {
        SQLiteDatabase database = LtgDatabase.getInstance().getReadableDatabase();
        return getElementsByQuery(query, selectionArgs, database);
    }

    public ArrayList<T> getElementsByQuery(String query, String[] selectionArgs, SQLiteDatabase database) {
        Cursor dataCursor = database.rawQuery(query, selectionArgs);
        ArrayList<T> tableElements = new ArrayList<>();
        if (dataCursor != null && dataCursor.moveToFirst()) {
            do {
                try {
                    T currentElement = elementType.newInstance();
                    // In id mode only the id column is copied into a fresh instance and the other
                    // fields keep their defaults; if the element has no id field, empty instances
                    // are returned.
                    if (isGetIds) {
                        if (getFields().getId() != null) {
                            String id = dataCursor.getString(dataCursor.getColumnIndex(getFields().getId().getName()));
                            currentElement.getId().set(id);
                        }
                    } else currentElement.setValues(dataCursor);
                    tableElements.add(currentElement);
                } catch (Exception e) {
                    Log.e("LTG", "can't create element: " + e.getMessage());
                }
            } while (dataCursor.moveToNext());
        }
        // Both one-shot flags are reset after each query, so they apply to this query only.
        isGetIds = false;
        isNoFilters = false;
        dataCursor.close();
        return tableElements;
    }

    public ArrayList<T> getWithFilterAndOrder(String query, String[] selectionArgs) {
        SQLiteDatabase database = LtgDatabase.getInstance().getReadableDatabase();
        return getWithFilterAndOrder(query, selectionArgs, database);
    }

    public ArrayList<T> getWithFilterAndOrder(String query, String[] selectionArgs, SQLiteDatabase database) {
        // booleans are stored as 1/0 in the database
        String[] updatedSelectionArgs = new String[selectionArgs == null ? 0 : selectionArgs.length];
        if (selectionArgs != null) {
            for (int i = 0; i < selectionArgs.length; i++) {
                if (selectionArgs[i].equals("true")) updatedSelectionArgs[i] = "1";
                else if (selectionArgs[i].equals("false")) updatedSelectionArgs[i] = "0";
                else updatedSelectionArgs[i] = selectionArgs[i];
            }
        }

        // Each field marked with DbFilter limits the rows to the values listed in its annotation;
        // noFilters() skips this step for one query.
        if (!isNoFilters) {
            ArrayList<Field> filterFields = getFields().getFilterFields();
            if (filterFields.size() > 0) {
                // The check on the upper-cased query picks the joining word, so "SELECT * FROM
                // trip WHERE x = ?" gets " AND " and a query with no WHERE gets " WHERE ".
                if (query.toUpperCase().contains(" WHERE ")) query += " AND ";
                else query += " WHERE ";
                for (int i = 0; i < filterFields.size(); i++) {
                    try {
                        Field filterField = filterFields.get(i);
                        String filterFieldName = filterField.getName();
                        if (LtgDatabase.getInstance().isKeyword(filterFieldName)) filterFieldName = "[" + filterFieldName + "]";
                        // Values {"a","b"} give "[a, b]", and trimming the brackets leaves "a, b",
                        // which goes unquoted into the IN list; each value must therefore be a
                        // valid SQL literal.
                        String filterQuery = Arrays.toString(filterField.getAnnotation(DbElement.DbFilter.class).values());
                        filterQuery = filterQuery.substring(1, filterQuery.length() - 1);
                        // Boolean filters switch to the stored form, so {true} becomes IN (1).
                        if (filterField.getType() == DbElement.DbBoolean.class)
                            filterQuery = filterQuery.replace("true", "1").replace("false", "0");
                        query += filterFieldName + " IN (" + filterQuery + ")";
                        if (i < filterFields.size() - 1) query += " AND ";
                    } catch (Exception e) {
                        Log.e("LTG", "can't parse filter field");
                    }
                }
            }
        }
        // ORDER BY has to come after every WHERE condition, so it is appended last.
        query = addOrderToQuery(query);
        return getElementsByQuery(query, updatedSelectionArgs, database);
    }

    public ArrayList<T> getByQuery(String query, String[] selectionArgs) {
        return getWithFilterAndOrder(query, selectionArgs);
    }

    /**
     * The filters and order fields still apply, so getAll returns only the rows that pass the
     * DbFilter values.
     */
    public ArrayList<T> getAll() {
        String query = "SELECT * FROM " + name;
        return getWithFilterAndOrder(query, null);
    }

    public void add(DbElement newElement) {
        // needSend defaults to true, so the row is flagged for the next flush.
        add(newElement, true);
    }

    public void add(DbElement newElement, boolean needSend) {
        ArrayList<DbElement> newElements = new ArrayList<>();
        newElements.add(newElement);
        addAll(newElements, needSend);
    }

    public void addAll(ArrayList<? extends DbElement> newElements) {
        addAll(newElements, true);
    }

    public void addAll(ArrayList<? extends DbElement> newElements, boolean needSend) {
        Object[] newElementsObjects = newElements.toArray();
        addAll(newElementsObjects, needSend);
    }

    public void addAll(Object[] newElements) {
        addAll(newElements, true);
    }

    public void addAll(Object[] newElements, boolean needSend) {
        SQLiteDatabase database = LtgDatabase.getInstance().getWritableDatabase();
        addAll(newElements, needSend, database);
    }

    public void addAll(Object[] newElements, boolean needSend, SQLiteDatabase database) {
        // All inserts share one transaction, which makes a batch of elements much faster than
        // separate commits.
        database.beginTransaction();
        try {
            for (Object newElement : newElements) {
                DbElement addElement = (DbElement) newElement;
                // isNew is set on each element before getContentValues builds its row.
                addElement.isNew = needSend;
                // A row that clashes with a unique index, such as the DbId column, replaces the
                // existing row, so adding downloaded elements again updates them in place.
                database.insertWithOnConflict(name, null, addElement.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            Log.e("LTG", "can't add elements: " + e.getMessage());
        }
        // The commit runs even after an exception, so the elements inserted before the failure are
        // kept.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns a fresh instance whose field names are set, used as a descriptor for getId(),
     * filter, order and type lookups; it is null when instantiation fails.
     */
    public T getFields() {
        T fieldsElement;
        try {
            fieldsElement = elementType.newInstance();
            fieldsElement.setNames();
        } catch (Exception e) {
            fieldsElement = null;
        }
        return fieldsElement;
    }

    /**
     * Finds the rows that point to connectedElement through any field typed as its class.
     */
    public ArrayList<T> getBy(DbElement connectedElement) {
        return getBy(connectedElement, new DbElement.DbField[0], new String[0]);
    }

    public ArrayList<T> getBy(DbField<?> field, Object value) {
        return getBy(new String[] {field.getName()}, new Object[] {value});
    }

    public ArrayList<T> getBy(DbField<?> field, Object[] values) {
        return getBy(field.getName(), values);
    }

    public ArrayList<T> getBy(DbField<?>[] fields, Object[] values) {
        return getBy((DbElement) null, fields, values);
    }

    public ArrayList<T> getBy(DbElement connectedElement, DbField<?> field, Object value) {
        return getBy(connectedElement, new DbField[] {field}, new Object[] {value});
    }

    /**
     * Builds matching arrays of names and values, with the fields linking to connectedElement
     * first and each compared to its id, then the explicit filters; two linking fields and one
     * filter give three conditions joined by AND.
     */
    public ArrayList<T> getBy(DbElement connectedElement, DbField<?>[] filterFields, Object[] filterValues) {
        int fieldNo = 0;
        String[] fields = new String[filterFields.length];
        String[] values = new String[filterFields.length];
        if (connectedElement != null) {
            ArrayList<Field> connectedFields = getFields().getFieldsByType(connectedElement.getClass());
            // The arrays are reallocated so the connected fields come before the explicit filters.
            fields = new String[filterFields.length + connectedFields.size()];
            values = new String[filterFields.length + connectedFields.size()];
            for (Field field : connectedFields) {
                fields[fieldNo] = field.getName();
                values[fieldNo] = connectedElement.getId().toString();
                fieldNo++;
            }
        }
        if (filterFields.length > 0) {
            for (int i = 0; i < filterFields.length; i++,fieldNo++) {
                fields[fieldNo] = filterFields[i].getName();
                values[fieldNo] = filterValues[i].toString();
            }
        }
        return getBy(fields, values);
    }

    public ArrayList<T> getBy(String field, Object value) {
        return getBy(new String[] {field}, new Object[] {value});
    }

    /**
     * fields and values must be the same length. Each pair becomes a bound equality test: fields
     * {"a","b"} with values {1, true} give "WHERE a = ? AND b = ?" with args {"1","true"}, and
     * getWithFilterAndOrder then turns "true" into "1".
     */
    public ArrayList<T> getBy(String[] fields, Object[] values) {
        String[] selectionArgs = new String[values.length];
        String query = "SELECT * FROM " + name + " WHERE ";
        for (int i = 0; i < fields.length; i++) {
            String fieldName = fields[i];
            if (LtgDatabase.getInstance().isKeyword(fieldName)) fieldName = "[" + fieldName + "]";
            query += fieldName + " = ?";
            if (i < fields.length - 1) query += " AND ";
            selectionArgs[i] = String.valueOf(values[i]);
        }
        return getWithFilterAndOrder(query, selectionArgs);
    }

    /**
     * Three values give "IN (?,?,?)". The field name is used as given here, and a null value makes
     * toString throw, which returns an empty list.
     */
    public ArrayList<T> getBy(String field, Object[] values) {
        ArrayList<T> results;
        try {
            String[] selectionArgs = new String[values.length];
            String query = "SELECT * FROM " + name + " WHERE " + field + " IN (";
            for (int i = 0; i < values.length; i++) {
                query += "?";
                if (i < values.length - 1) query += ",";
                selectionArgs[i] = values[i].toString();
            }
            query += ")";
            results = getWithFilterAndOrder(query, selectionArgs);
        } catch (Exception e) {
            Log.e("LTG", "error with get by field values query");
            results = new ArrayList<>();
        }
        return results;
    }

    /**
     * Extra order fields for the next query only; addOrderToQuery clears the list each time it
     * runs.
     */
    private ArrayList<DbElement.DbField<?>> additionalOrderFields = new ArrayList<>();

    /**
     * Fields added here come before the class-level order fields, for example
     * table.addOrder(f).getAll().
     */
    public DbTable<T> addOrder(DbField<?> newField) {
        return addOrder(new DbField<?>[] {newField});
    }

    public DbTable<T> addOrder(DbField<?>[] newFields) {
        for (DbField<?> field: newFields) additionalOrderFields.add(field);
        return this;
    }

    /**
     * Makes the next query return instances holding only their id.
     */
    public DbTable<T> getIds() {
        isGetIds = true;
        return this;
    }

    public T getById(Object id) {
        ArrayList<T> results = getByIds(new Object[] {id});
        // Returns the first match, or null when no row matches or a DbFilter hides the row.
        return results.size() > 0 ? results.get(0) : null;
    }

    /**
     * DbFilter still applies, so an id whose row is filtered out gives no result unless
     * noFilters() comes before this call.
     */
    public ArrayList<T> getByIds(Object[] ids) {
        ArrayList<T> results;
        try {
            String[] selectionArgs = new String[ids.length];
            String idFieldName = getFields().getId().getName();
            String query = "SELECT * FROM " + name + " WHERE " + idFieldName + " IN (";
            for (int i = 0; i < ids.length; i++) {
                query += "?";
                if (i < ids.length - 1) query += ",";
                selectionArgs[i] = ids[i].toString();
            }
            query += ")";
            results = getWithFilterAndOrder(query, selectionArgs);
        } catch (Exception e) {
            Log.e("LTG", "error with get by ids query: " + e.getMessage());
            results = new ArrayList<>();
        }
        return results;
    }

    public void removeAll() {
        SQLiteDatabase database = LtgDatabase.getInstance().getWritableDatabase();
        // Deletes every row whether or not its is_new flag is set, so unsent changes are lost.
        database.delete(name, null, null);
    }

    public void removeBy(DbField<?> field, String[] values) {
        String fieldName = field.getName();
        removeBy(fieldName, values);
    }

    public void removeBy(DbField<?> field, ArrayList<String> values) {
        removeBy(field.getName(), values.toArray());
    }

    public void removeBy(DbElement element) {
        removeBy(new DbElement[] {element});
    }

    /**
     * Deletes the rows whose fields typed as setElements[0]'s class hold any of the given ids;
     * every element must share that class and have a String id, because each id value is cast to
     * String.
     */
    public void removeBy(DbElement[] setElements) {
        if (setElements.length > 0) {
            String[] values = new String[setElements.length];
            for (int i = 0; i < values.length; i++) values[i] = (String) setElements[i].getId().getValue();
            ArrayList<Field> connectedFields = getFields().getFieldsByType(setElements[0].getClass());
            for (Field connectedField : connectedFields) removeBy(connectedField.getName(), values);
        }
    }

    public void removeById(Object id) {
        removeBy(getFields().getId().getName(), new Object[] {id});
    }

    public void removeByIds(Object[] ids) {
        removeBy(getFields().getId().getName(), ids);
    }

    public void removeBy(String field, Object[] values) {
        SQLiteDatabase database = LtgDatabase.getInstance().getWritableDatabase();
        database.beginTransaction();
        try {
            // Runs one delete per value inside one transaction; after an exception the commit
            // below still keeps the deletes already done.
            for (int i = 0; i < values.length; i++) {
                String fieldName = field;
                if (LtgDatabase.getInstance().isKeyword(fieldName)) fieldName = "[" + fieldName + "]";
                database.delete(name, fieldName + " = ?", new String[] {values[i].toString()});
            }
        } catch (Exception e) {
            Log.e("LTG", "can't remove elements: " + e.getMessage());
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Removes orphans: for each cascade-delete reference, it finds the ids that have no matching
     * row in the parent table and deletes the rows of this table that hold them.
     */
    public void fixTable(SQLiteDatabase database) {
        ArrayList<DbElement.DbElementField<?>> cascadeDeleteFields = getFields().getCascadeDeleteFields();
        for (DbElementField<?> cascadeDeleteField: cascadeDeleteFields) {
            DbTable<?> connectedTable = cascadeDeleteField.getTable();
            String parentIdName = name + "." + cascadeDeleteField.getName();
            String parentTableName = connectedTable.name + "." + connectedTable.getFields().getId().getName();
            // For table visit, field trip and parent id field id, this gives SELECT DISTINCT
            // visit.trip FROM visit LEFT JOIN trip ON visit.trip = trip.id WHERE trip.id IS NULL.
            String query = "SELECT DISTINCT " + parentIdName + " FROM " + name + " LEFT JOIN " + connectedTable.name +
                    " ON " + parentIdName + " = " + parentTableName + " WHERE " + parentTableName + " IS NULL";
            ArrayList<String> parentIds = new ArrayList<>();
            Cursor dataCursor = database.rawQuery(query, null);
            if (dataCursor != null && dataCursor.moveToFirst()) {
                do {
                    // The result column is looked up by its bare field name, since SQLite labels
                    // visit.trip as trip.
                    parentIds.add(dataCursor.getString(dataCursor.getColumnIndex(cascadeDeleteField.getName())));
                } while (dataCursor.moveToNext());
            }
            dataCursor.close();
            if (parentIds.size() > 0) {
                // The deletes for one reference field share a transaction.
                database.beginTransaction();
                for (int i = 0; i < parentIds.size(); i++) database.delete(name, cascadeDeleteField.getName() + " = ?", new String[] {parentIds.get(i)});
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }
    }

    public void save(DbElement newElement) {
        save(newElement, true);
    }

    public void save(DbElement newElement, boolean needSend) {
        ArrayList<DbElement> newElements = new ArrayList<>();
        newElements.add(newElement);
        save(newElements, needSend);
    }

    public void save(ArrayList<?> newElements) {
        save(newElements, true);
    }

    public void save(ArrayList<?> newElements, boolean needSend) {
        SQLiteDatabase database = LtgDatabase.getInstance().getReadableDatabase();
        save(newElements, needSend, database);
    }

    /**
     * Writes only the fields marked as updated, matching each row by id, and resets isUpdated so a
     * later save does not write the same values again.
     */
    public void save(ArrayList<?> newElements, boolean needSend, SQLiteDatabase database) {
        database.beginTransaction();
        try {
            for (Object newElement : newElements) {
                DbElement updatedElement = (DbElement) newElement;
                ArrayList<Field> updatedFields = updatedElement.getUpdatedFields();
                // An element with no changed fields is skipped, so its is_new flag stays as it
                // was.
                if (updatedFields.size() > 0) {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("is_new", needSend);
                    for (Field updatedField : updatedFields) {
                        // The runtime class of the field's value decides how it is turned into a
                        // column value.
                        if (DbField.class.isAssignableFrom(updatedField.get(newElement).getClass())) {
                            DbField<?> dbField = (DbField<?>) updatedField.get(newElement);
                            Object fieldValue = dbField.getValue();
                            String value = fieldValue.toString();
                            // Booleans are stored as 1 or 0, so "true" gives "1" and any other
                            // text gives "0".
                            if (updatedField.getType() == DbElement.DbBoolean.class) {
                                if (Boolean.parseBoolean(value)) value = "1";
                                else value = "0";
                            }
                            updateValues.put(dbField.getName(), value);
                            dbField.isUpdated = false;
                        } else if (DbElementField.class.isAssignableFrom(updatedField.get(newElement).getClass())) {
                            DbElementField<?> dbElementField = (DbElementField<?>) updatedField.get(newElement);
                            // A reference is written as the id text of the referenced element.
                            updateValues.put(updatedField.getName(), dbElementField.getId().toString());
                            dbElementField.isUpdated = false;
                        } else if (DbElementListField.class.isAssignableFrom(updatedField.get(newElement).getClass())) {
                            DbElementListField dbElementListField = (DbElementListField) updatedField.get(newElement);
                            // A list of references is written as "[a, b]", in the same form
                            // createTable expects.
                            updateValues.put(updatedField.getName(), Arrays.toString(dbElementListField.getIds()));
                            dbElementListField.isUpdated = false;
                        }
                    }
                    // fall back to the first unique index when the element has no id value
                    DbElement.DbProperty whereField = updatedElement.getId();
                    if (whereField == null || whereField.getValue() == null) {
                        // An element with neither an id value nor a DbUniqueIndex field throws
                        // here, and the catch below stops the loop.
                        whereField = updatedElement.getFieldsByAnnotation(DbElement.DbUniqueIndex.class).get(0);
                    }
                    String whereFieldName = whereField.getName();
                    if (LtgDatabase.getInstance().isKeyword(whereFieldName)) whereFieldName = "[" + whereFieldName + "]";
                    // The row is matched by the text form of the id or unique field.
                    database.update(name, updateValues, whereFieldName + " = ?", new String[]{whereField.toString()});
                }
            }
        } catch (Exception e) {
            // A failure stops the remaining elements, but the commit below keeps the rows already
            // updated.
            Log.d("LTG", "can't read updated fields: " + e.getMessage());
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Set by noFilters() and reset by getElementsByQuery and getSize.
     */
    private boolean isNoFilters = false;

    public DbTable<T> noFilters() {
        isNoFilters = true;
        return this;
    }

    /**
     * Counts rows with the same DbFilter rules as the reads, but with no order and no bound
     * arguments.
     */
    public Integer getSize() {
        String query = "SELECT COUNT(*) FROM " + name;
        ArrayList<Field> filterFields = getFields().getFilterFields();
        if (!isNoFilters && filterFields.size() > 0) {
            query += " WHERE ";
            for (int i = 0; i < filterFields.size(); i++) {
                try {
                    Field filterField = filterFields.get(i);
                    String filterFieldName = filterField.getName();
                    if (LtgDatabase.getInstance().isKeyword(filterFieldName)) filterFieldName = "[" + filterFieldName + "]";
                    String filterQuery = Arrays.toString(filterField.getAnnotation(DbElement.DbFilter.class).values());
                    filterQuery = filterQuery.substring(1, filterQuery.length() - 1);
                    if (filterField.getType() == DbElement.DbBoolean.class) filterQuery = filterQuery.replace("true", "1").replace("false", "0");
                    query += filterFieldName + " IN (" + filterQuery + ")";
                    if (i < filterFields.size() - 1) query += " AND ";
                } catch (Exception e) {
                    Log.e("LTG", "can't parse filter field: " + e.getMessage());
                }
            }
        }
        // Reset before running the query, so the flag applies only to this count.
        isNoFilters = false;
        Integer result = 0;
        Cursor dataCursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(query, null);
        if (dataCursor != null) {
            dataCursor.moveToFirst();
            // COUNT(*) returns exactly one row, so the first column of the first row is the count.
            result = dataCursor.getInt(0);
        }
        dataCursor.close();
        return result;
    }

    /**
     * Puts the per-call fields before the class-level order fields and clears the per-call list;
     * fields a and b give " ORDER BY a,b" once the trailing comma is trimmed.
     */
    private String addOrderToQuery(String query) {
        ArrayList<DbElement.DbField<?>> additionalFields = new ArrayList<>();
        additionalFields.addAll(additionalOrderFields);
        additionalFields.addAll(getFields().getOrderFields());
        String updatedQuery;
        additionalOrderFields.clear();
        if (additionalFields.size() > 0) {
            updatedQuery = query + " ORDER BY ";
            for (DbElement.DbField<?> orderField : additionalFields) {
                String orderFieldName = orderField.getName();
                if (LtgDatabase.getInstance().isKeyword(orderFieldName)) orderFieldName = "[" + orderFieldName + "]";
                updatedQuery += orderFieldName + ",";
            }
            updatedQuery = updatedQuery.substring(0, updatedQuery.length() - 1);
        } else updatedQuery = query;
        return updatedQuery;
    }

    public void flush() {
        // Runs flush with callbacks that do nothing.
        flush(new Runnable() {
            @Override
            public void run() {

            }
        }, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void flush(final Runnable successCallback, final Runnable failureCallback) {
        // Local keys of the rows about to be sent, in the order they are sent; only these rows are
        // cleared afterwards, as new rows may have no id yet.
        final ArrayList<String> newRowIds = new ArrayList<>();
        // Takes the _id values of the flagged rows with the same class-level order the element
        // query below gets, so position i in newRowIds matches the i-th element sent.
        Cursor rowCursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(addOrderToQuery("SELECT _id FROM " + name + " WHERE is_new = 1"), null);
        while (rowCursor.moveToNext()) newRowIds.add(rowCursor.getString(0));
        rowCursor.close();
        // noFilters lets the rows hidden by DbFilter be sent as well, and the value true is bound
        // as "1".
        ArrayList<T> newElements = noFilters().getBy("is_new", true);
        serverHandler.sendNewElements(newElements, new ServerSendCallback() {
            @Override
            public void onSuccess() {
                // The flags are cleared on the AsyncTask thread pool, and successCallback runs in
                // onPostExecute, on the main thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        clearIsNew(newRowIds, newRowIds.size());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        successCallback.run();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onFailure(final int numUploaded) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // If 5 rows were sent and numUploaded is 3, the first three rows are
                        // cleared and the last two stay flagged for the next flush.
                        if (numUploaded > 0) {
                            clearIsNew(newRowIds, numUploaded);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        failureCallback.run();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * count is capped at the list size, and rows flagged after the snapshot keep is_new because
     * only the listed _id values are updated.
     */
    private void clearIsNew(ArrayList<String> rowIds, int count) {
        SQLiteDatabase database = LtgDatabase.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_new", 0);
        for (int i = 0; i < count && i < rowIds.size(); i++) {
            database.update(name, values, "_id = ?", new String[] {rowIds.get(i)});
        }
    }

    public void downloadData(final Runnable successCallback, final Runnable failureCallback) {
        // A fresh ServerUpdates drops any earlier staged data before the request, and on failure
        // it stays empty.
        serverUpdates = new ServerUpdates();
        serverHandler.downloadData(new ServerDownloadCallback() {
            @Override
            public void onSuccess(DbElement[] elements, Object[] deletedIds, String getDate) {
                serverUpdates.downloadedElements = elements;
                serverUpdates.deletedIds = deletedIds;
                serverUpdates.getDate = getDate;
                successCallback.run();
            }

            @Override
            public void onFailure() {
                failureCallback.run();
            }
        });
    }

    public boolean isNewDataDownloaded() {
        // True when the last download brought at least one element or at least one deleted id.
        return (serverUpdates.downloadedElements != null && serverUpdates.downloadedElements.length > 0) || (serverUpdates.deletedIds != null && serverUpdates.deletedIds.length > 0);
    }

    public void updateData(final Runnable callback) {
        // Passes the staged elements, deleted ids and date to the handler, which applies them and
        // then runs callback.
        serverHandler.updateData(serverUpdates.downloadedElements, serverUpdates.deletedIds, serverUpdates.getDate, new Runnable() {
            @Override
            public void run() {
                callback.run();
            }
        });
    }
}
