package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

/**
 * What a popup shows: icon (0 coffee, 1 gate), texts, an image with an optional video, the
 * background (0 clouds, 1 building, others the onboarding background) and the complete button.
 */
public class PopupTemplate extends DbElement {
    public static final DbTable<PopupTemplate> table = new DbTable<>(PopupTemplate.class);
    public static final DbParcelable<PopupTemplate> CREATOR = new DbParcelable<>(PopupTemplate.class);

    /**
     * Stored as the ordinal of TemplateType.
     */
    public enum TemplateType {
        Text, Image, Video
    }

    public @DbId
    DbString resource_uri;
    public DbInteger type;
    public DbInteger icon_type;
    public DbString headline, sub_headline, body;
    public DbString image_url, video_url;
    public DbInteger background_type;
    public DbString complete_button_title;
}
