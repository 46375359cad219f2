/*
 * Holds one row of general lookup data, keyed by resource_uri, with integer type and order fields
 * and a title in English, simplified Chinese and traditional Chinese. getTitle picks among those
 * titles for the current user's language.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.User;
import com.EvmeVan.user.UserInfo;

@DbElement.DbVersion(version = "7006")
public class AppGeneralData extends DbElement {
    public static final DbTable<AppGeneralData> table = new DbTable<>(AppGeneralData.class);
    public static final DbParcelable<AppGeneralData> CREATOR = new DbParcelable<>(AppGeneralData.class);

    public @DbElement.DbId
    DbElement.DbString resource_uri;
    public DbElement.DbInteger type, order;
    public DbElement.DbString enum_value;
    public DbElement.DbString title_english;
    public DbElement.DbString title_simplified_chinese;
    public DbElement.DbString title_traditional_chinese;

    public enum GeneralDataType {
        ETHNICITY, CONCENTRATION, WORLD_REGION, FINANCIAL_AID, NATIVE_LANGUAGE, COUNTRY, STATE, UNDERGRADUATE_MAJOR, EDUCATIONAL_BACKGROUND, WORK_EXPERIENCE, UNDERGRADUATE_GPA, TEACHING_FORMAT, POST_MBA,UNDERGRADUATE_INSTITUTE,SCHOOL_SIZE,SCHOOL_SETTING
        ,SCHOOL_TYPE,SCHOOL_PUBLIC_PRIVATE,EXTRA_SCHOOL_PREF,SELECTIVITY,INTENDED_MAJOR
    }

    /**
     * Reads the language from the UserInfo singleton on every call, so the result follows later
     * language changes. English is the default, and a Chinese language swaps in its own title. A
     * null or empty translation falls back to English: a traditional Chinese user with an empty
     * title_traditional_chinese sees title_english.
     */
    public String getTitle() {
        User.Language lang = UserInfo.getInstance().getLanguage();
        String title = title_english.getValue();
        if (lang == User.Language.SIMPLIFIED_CHINESE)
            title = title_simplified_chinese.getValue();
        if (lang == User.Language.TRADITIONAL_CHINESE)
            title = title_traditional_chinese.getValue();

        if (title == null || title.isEmpty())
            title = title_english.getValue();
        return title;
    }
}
