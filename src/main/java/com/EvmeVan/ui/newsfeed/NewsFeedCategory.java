/*
 * News feed categories, which Gson maps from the string codes "0" to "10" through @SerializedName.
 * Each constant's constructor uses reflection on the generated R classes to turn a drawable name
 * into resId and a string name into a localized title.
 */
package com.EvmeVan.ui.newsfeed;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;

public enum NewsFeedCategory {
    @SerializedName("0") Verbal("category_verbal", "verbal"),
    @SerializedName("1") Reading("category_reading", "reading"),
    @SerializedName("2") Writing("category_writing", "writing"),
    @SerializedName("3") Math("category_math", "quant"),
    @SerializedName("4") Test_Strategies("category_test_strategies", "strategy"),
    @SerializedName("5") Application("category_application", "application_category"),
    @SerializedName("6") Life("category_life", "school_life"),
    @SerializedName("7") Test_Content("category_test_content", "planning"),
    @SerializedName("8") News("category_news", "news"),
    @SerializedName("9") Programs("category_programs", "school_programs"),
    @SerializedName("10") ScoresAndPercentiles("category_scores", "scores_percentiles");

    String title;
    int resId;

    NewsFeedCategory(String titleId, String drawableName) {
        try {
            Field field = R.drawable.class.getField(drawableName);
            // The R fields are static, so the argument passed to getInt is ignored.
            resId = field.getInt(field);
            field = R.string.class.getField(titleId);
            // LtgApp.getInstance() must already exist when the enum is first loaded.
            title = LtgApp.getInstance().getString(field.getInt(field));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
