/*
 * Keeps one element as the only row of its DbTable, cached in memory. get loads or creates it,
 * save replaces the table's contents, and clear drops only the cache, so the next get reads the
 * table again.
 */
package com.EvmeVan.db;

import java.util.ArrayList;

public class DbSingleton<T extends DbElement> {
    protected DbTable<T> table;
    private Class<T> elementType;
    private T singletonElement;

    public DbSingleton(Class<T> type) {
        table = new DbTable<>(type);
        elementType = type;
    }

    public DbTable<T> getTable() {
        return table;
    }

    /**
     * Takes the first row if there is one. Otherwise it creates an instance and adds it, passing
     * false as the second argument. A failed creation leaves the result null.
     */
    public T get() {
        if (singletonElement == null) {
            ArrayList<T> result = table.getAll();
            if (result.size() > 0) {
                singletonElement = result.get(0);
            } else {
                try {
                    singletonElement = elementType.newInstance();
                    table.add(singletonElement, false);
                } catch (Exception ex) {

                }
            }
        }
        return singletonElement;
    }

    public void save() {
        save(true);
    }

    public void save(T element) {
        save(element, true);
    }

    public void save(boolean sendToTheServer) {
        if (singletonElement == null) {
            singletonElement = get();
        }
        save(singletonElement, sendToTheServer);
    }

    /**
     * Every row is removed before the add, so the table ends with only this element.
     */
    public void save(T element, boolean sendToTheServer) {
        table.removeAll();
        table.add(element, sendToTheServer);
        singletonElement = element;
    }

    public void clear() {
        singletonElement = null;
    }
}
