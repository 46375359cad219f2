package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

/**
 * One button of a popup: its text and the type the dialog hands to its listener.
 */
public class Action extends DbElement {
    public static final DbTable<Action> table = new DbTable<>(Action.class);
    public static final DbParcelable<Action> CREATOR = new DbParcelable<>(Action.class);

    /**
     * Stored as the ordinal of ActionType; the dialog's listener decides what each one opens.
     */
    public enum ActionType {
        Practice, Flashcards, Test
    }

    public @DbId
    DbString resource_uri;
    public DbString name;
    public DbString display_name;
    public DbInteger type;
}
