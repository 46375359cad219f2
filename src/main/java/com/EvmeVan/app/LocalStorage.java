/*
 * Wraps the app's default SharedPreferences in a lazily created singleton, offering typed reads
 * with defaults, synchronous writes and a wipe of per-user keys. The constants name the stored
 * preferences, and LAST_SYNC_DATE is a prefix joined to table names. getInstance must run before
 * any accessor, because the constructor is what assigns the static preferences field they all use.
 */
package com.EvmeVan.app;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LtgDatabase;

public class LocalStorage
{
    /**
     * Null until the first getInstance call runs the constructor.
     */
    private static SharedPreferences sharedPreferences;
	private static LocalStorage localStorage;

    public static final String USER_API_KEY = "user_api_key";

    public static final String WALK_THROUGH_FLAG = "walkthrough_flag";
    public static final String ALREADY_VISITED_DASHBOARD = "already_visited_dashboard";

    public static final String TEST_SELECTED_CATEGORY_ID = "test_selected_category_id";
    public static final String TEST_DEFAULT_NUMBER_OF_QUESTIONS = "test_default_number_of_questions";

    public static final String DIFF_SCORE = "diff_score";
    public static final String POPUP_COUNTER = "popup_counter";

    public static final String SWIPE_SHOW_POPUP = "swipe_show_popup";
    public static final String ELIMINATIONS_SHOW_POPUP = "eliminations_show_popup";
    public static final String UN_ELIMINATIONS_SHOW_POPUP = "un_eliminations_show_popup";

    public static final String FLASHCARD_SHOW_OVERLAY = "flashcard_show_overlay";
    public static final String HIDE_PRACTICE_TIMER = "hide_practice_timer";
    public static final String LAST_SYNC_DATE = "last_sync_date_";

    public static final String SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_STAGE = "school_matcher_redone_questions_last_stage";
    public static final String SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_QUESTION = "school_matcher_redone_questions_last_question";

    private LocalStorage()
    {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LtgApp.getInstance());
    }

    /**
     * Creates the instance on the first call; later calls return the same one.
     */
    public static LocalStorage getInstance()
    {
        if (localStorage == null)
            localStorage = new LocalStorage();

        return localStorage;
    }
	
	public String get(String key)
	{
		// A missing key yields null.
		return get(key, null);
	}
	
	public String get(String key, String defaultValue)
    {
        return sharedPreferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public Integer getInteger(String key)
    {
        // Returns null when the key is absent, so callers can tell a missing value from a stored
        // 0; when the key is present, the 0 default is never used.
        return sharedPreferences.contains(key) ? getInteger(key, 0) : null;
    }

    public boolean hasKey(String key)
    {
        return sharedPreferences.contains(key);
    }

    public Integer getInteger(String key, Integer defaultValue)
    {
        return sharedPreferences.getInt(key, defaultValue);
    }

	@SuppressLint("CommitPrefEdits")
	public void set(String key, String value)
	{
		// commit writes synchronously and returns only after the write finishes, unlike apply; the
		// other setters and remove behave the same way.
		sharedPreferences.edit().putString(key, value).commit();
	}

    @SuppressLint("CommitPrefEdits")
    public void set(String key, Boolean value)
    {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void set(String key, Integer value)
    {
        sharedPreferences.edit().putInt(key, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void remove(String key)
    {
        sharedPreferences.edit().remove(key).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void clearUserData()
    {
        // Only the listed keys are removed; WALK_THROUGH_FLAG, both test keys,
        // FLASHCARD_SHOW_OVERLAY and HIDE_PRACTICE_TIMER survive the wipe.
        SharedPreferences.Editor editor = sharedPreferences.edit()
                .remove(ALREADY_VISITED_DASHBOARD)
                .remove(USER_API_KEY)
                .remove(DIFF_SCORE)
                .remove(POPUP_COUNTER)
                .remove(ELIMINATIONS_SHOW_POPUP)
                .remove(SWIPE_SHOW_POPUP)
                .remove(UN_ELIMINATIONS_SHOW_POPUP)
                .remove(SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_STAGE)
                .remove(SCHOOL_MATCHER_REDONE_QUESTIONS_LAST_QUESTION)
        ;

        // Sync dates are stored per table name under the LAST_SYNC_DATE prefix, so a name "users"
        // maps to the key "last_sync_date_users"; each name of each user table is removed.
        for (DbTable table : LtgDatabase.userTables)
        {
            for (String name : table.getNames())
            {
                editor = editor.remove(LAST_SYNC_DATE + name);
            }
        }

        // A single commit applies all the queued removals together.
        editor.commit();
    }
}
