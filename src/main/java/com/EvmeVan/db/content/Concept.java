/*
 * Describes a concept row keyed by resource_uri, with a core flag and a multi-language title held
 * as DbMultiLang, stored through DbTable and parceled through DbParcelable.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Concept extends DbElement {
    public static final DbTable<Concept> table = new DbTable<>(Concept.class);
    public static final DbParcelable<Concept> CREATOR = new DbParcelable<>(Concept.class);

    public
    @DbId
    DbString resource_uri;
    public DbBoolean is_core;
    public DbMultiLang title;
}
