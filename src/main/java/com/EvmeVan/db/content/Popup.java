package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

/**
 * A popup the popup dialogs show: its template, and for any type but TemplateOnly a box of
 * actions. It reaches the dialogs as a Parcelable.
 */
public class Popup extends DbElement {
    public static final DbTable<Popup> table = new DbTable<>(Popup.class);
    public static final DbParcelable<Popup> CREATOR = new DbParcelable<>(Popup.class);

    /**
     * Stored as the ordinal of PopupType.
     */
    public enum PopupType {
        TemplateOnly, TemplateAndActions
    }

    public @DbId
    DbString resource_uri;
    public DbString name;
    public DbInteger type;
    public DbString skip_title;
    public DbElementField<PopupTemplate> template = new DbElementField<>(PopupTemplate.table);
    public DbElementField<ActionBox> action_box = new DbElementField<>(ActionBox.table);
}
