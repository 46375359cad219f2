package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

/**
 * The actions a popup offers as buttons.
 */
public class ActionBox extends DbElement {
    public static final DbTable<ActionBox> table = new DbTable<>(ActionBox.class);
    public static final DbParcelable<ActionBox> CREATOR = new DbParcelable<>(ActionBox.class);

    public @DbId
    DbString resource_uri;
    public DbElementListField<Action> sticky_actions = new DbElementListField<>(Action.table);
}
