/*
 * Stores one user score record per category: a previous score, a target score and the category it
 * refers to. The Category constructor seeds both scores from integer resources found by
 * reflection, stamps the creation date in UTC and records the device id.
 */
package com.EvmeVan.db.user;

import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;
import java.util.Locale;

@DbElement.DbVersion(version = "7013")
public class UserCategoryInfo extends DbElement {
    public static final DbTable<UserCategoryInfo> table = new DbTable<>(UserCategoryInfo.class);
    public static final DbParcelable<UserCategoryInfo> CREATOR = new DbParcelable<>(UserCategoryInfo.class);

    @DbUniqueIndex
    public DbElementField<Category> category = new DbElementField<>(Category.table);
    @DbId
    public DbString resource_uri;
    public DbString device_uuid;
    public DbInteger previous_score;
    @DbCreationDate
    public DbString client_creation_date;
    public DbInteger score;
    public DbInteger target_score;
    
    public UserCategoryInfo() {
    }
    
    public UserCategoryInfo(Category category) {
        this.category.setElement(category);
        // Any failure, including a missing resource field or a null title, is logged and leaves
        // previous_score null; target_score instead falls back to 0.
        Integer previousScore = null;
        try {
            // Resource names are built from the lowercased category title, so a title "Math" looks
            // up ltg_property_score_default_math; Locale.US keeps the lowercasing independent of
            // the device language. getInt on a static field ignores its argument.
            Field field = R.integer.class.getField("ltg_property_score_default_" + category.title.getValue().toLowerCase(Locale.US));
            previousScore = LtgApp.getInstance().getResources().getInteger(field.getInt(field));
        } catch (Exception e) {
            Log.e("LTG", "can't find property score default: " + e.getMessage());
        }
        this.previous_score.set(previousScore);
    
        int targetScore = 0;
        try {
            Field field = R.integer.class.getField("ltg_property_score_default_desired_" + category.title.getValue().toLowerCase(Locale.US));
            targetScore = LtgApp.getInstance().getResources().getInteger(field.getInt(field));
        } catch (Exception e) {
            Log.e("LTG", "can't find property score default desired: " + e.getMessage());
        }
        this.target_score.set(targetScore);
        
        this.client_creation_date.set(LtgUtilities.getUtcDate());
        this.device_uuid.set(LtgApp.ANDROID_UID);
    }
    
}
