/*
 * Stores a flashcard row whose body and usage examples are multi-language texts, linked to a
 * Concept and a Lesson. It is ordered by order, and status carries a DbFilter annotation.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Flashcard extends DbElement {
    public static final DbTable<Flashcard> table = new DbTable<>(Flashcard.class);
    public static final DbParcelable<Flashcard> CREATOR = new DbParcelable<>(Flashcard.class);

    public
    @DbId
    DbString resource_uri;
    public DbMultiLang body, correct_usage, incorrect_usage;
    public DbElementField<Concept> concept = new DbElementField<>(Concept.table);
    public DbElementField<Lesson> lesson = new DbElementField<>(Lesson.table);
    @DbOrder
    public DbInteger order;
    /**
     * The filter lists the same value, 6, for both values and debugValues, so normal and debug
     * builds are given identical filtering on status.
     */
    @DbFilter(values = "6", debugValues = "6")
    public DbInteger status;
}
