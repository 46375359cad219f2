/*
 * Maps a category row keyed by resource_uri, with a title and two integer question counts, into
 * DbTable storage and DbParcelable parceling through the shared DbElement field types.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Category extends DbElement {
    public static final DbTable<Category> table = new DbTable<>(Category.class);
    public static final DbParcelable<Category> CREATOR = new DbParcelable<>(Category.class);

    public
    @DbId
    DbString resource_uri;
    public DbString title;
    public DbInteger max_number_of_questions;
    public DbInteger default_number_of_questions;
}
