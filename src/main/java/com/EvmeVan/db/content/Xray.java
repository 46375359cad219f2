/*
 * Stores a keyword entry, identified by resource_uri, that holds a keyword uuid and a list of
 * flashcards; Question.keywords points at rows of this table.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Xray extends DbElement {

    public static final DbTable<Xray> table = new DbTable<Xray>(Xray.class);
    public static final DbParcelable<Xray> CREATOR = new DbParcelable<Xray>(Xray.class);

    @DbElement.DbId
    public DbString resource_uri;

    public DbElementListField<Flashcard> flashcards = new DbElementListField<Flashcard>(Flashcard.table);
    public DbString keyword_uuid;

}
