/*
 * Defines the locally stored user record, its enums and the two classes that manage it. A new User
 * takes its language from the device locale and starts with onboarding and the initial test not
 * done and the Basic info level. UserSingleton holds the single user; its forceUpdate first
 * flushes local changes through its table, then downloads the user from the server and saves the
 * result. UserTable runs user-specific migrations after the generic table upgrade, writing
 * straight into SQLite. Several enum choices are kept as ordinals in integer fields.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ImageUploader;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbSingleton;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.School;
import com.EvmeVan.util.LtgUtilities;

import java.io.File;
import java.util.Locale;

public class User extends DbElement {
    public static UserSingleton singleton = new UserSingleton(User.class);
    public static final DbParcelable<User> CREATOR = new DbParcelable<>(User.class);

    public User() {
        // Language choice traced: zh_CN gives SIMPLIFIED_CHINESE; zh_TW fails the first test
        // because its country matches, then gives TRADITIONAL_CHINESE; zh_HK also gives
        // SIMPLIFIED_CHINESE, since only the Taiwan country code selects traditional; any
        // non-Chinese language, such as en_US, gives ENGLISH.
        String locale = Locale.getDefault().getLanguage();
        if (locale.contains(Locale.SIMPLIFIED_CHINESE.getLanguage())
                && !Locale.getDefault().getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
            language.set(Language.SIMPLIFIED_CHINESE.ordinal());
        } else if (locale.contains(Locale.TRADITIONAL_CHINESE.getLanguage())) {
            language.set(Language.TRADITIONAL_CHINESE.ordinal());
        } else {
            language.set(Language.ENGLISH.ordinal());
        }
    
        is_done_onboarding.set(false);
        is_done_initial_test.set(false);
        info_level.set(InfoLevel.Basic.ordinal());
    }

    /**
     * Stored by ordinal in the language field, so the constant order must not change. Each title
     * is read from string resources once, when the enum is first initialised, and keeps that text
     * afterward.
     */
    public enum Language {
        ENGLISH(LtgApp.getInstance().getString(R.string.english_value)),
        SIMPLIFIED_CHINESE(LtgApp.getInstance().getString(R.string.cn_zh_value)),
        TRADITIONAL_CHINESE(LtgApp.getInstance().getString(R.string.cn_tw_value));

        private String title;
        
        Language(String title) {
            this.title = title;
        }
    
        public String getTitle() {
            return title;
        }
    }

    /**
     * Stored by ordinal in info_level; the constructor sets Basic.
     */
    public enum InfoLevel {
        Basic, Premium
    }

    public enum PLATFORM {
        Android, IOS
    }

    public enum DEVICE {
        Phone, Tablet
    }

    public enum Certainty {
        NO, YES, HAVE_SOME_IDEA
    }

    /**
     * Like Language, the titles come from string resources read once at enum initialisation.
     */
    public enum Gender {
        Male(LtgApp.getInstance().getString(R.string.male)),
        Female(LtgApp.getInstance().getString(R.string.female)),
        Other(LtgApp.getInstance().getString(R.string.other));
    
        private String title;
        
        Gender(String title) {
            this.title = title;
        }
        
        public String getTitle() {
            return title;
        }
    }

    /**
     * The id. forceUpdate and UserTable take the text after its last slash as the user uuid:
     * "x/y/42" gives "42", and because split drops trailing empty strings, "x/y/42/" also gives
     * "42".
     */
    @DbId
    @DbVersion(version = "7004")
    public DbString resource_uri;
    public DbString email;
    public DbString first_name;
    public DbString last_name;
    public DbInteger platform_last_logged_in;
    public DbInteger device_last_logged_in;
    public DbInteger language;
    @DbCreationDate
    public DbString client_creation_date;
    @DbVersion(version = "7009")
    public DbString creation_date;
    public DbInteger score;
    public DbString test_date;
    @DbVersion(version = "7004")
    public DbString device_uuid;
    @DbVersion(version = "7006")
    public DbString enrollment_date;
    /**
     * Unlike the plain fields, this reference is built here because it must be given the School
     * table it points into.
     */
    @DbVersion(version = "7006")
    public DbElementField<School> recommended_school = new DbElementField<>(School.table);
    
    @DbVersion(version = "7004")
    public DbBoolean is_schools_visited;
    @DbVersion(version = "7002")
    public DbInteger previous_test_score;
    @DbVersion(version = "7002")
    public DbInteger target_test_score;
    @DbVersion(version = "7004", value = "false")
    public DbBoolean is_staff;
    public DbBoolean is_done_initial_test;
    public DbBoolean is_done_onboarding;
    @DbVersion(version = "7004")
    public DbInteger schools_and_score_certainty;
    @DbVersion(version = "7004", value = "false")
    public DbBoolean is_rate_us;
    @DbVersion(version = "7004", value = "false")
    public DbBoolean is_share;
    @DbVersion(version = "7006")
    public DbString avatar;
    @DbVersion(version = "7006")
    public DbInteger age;
    @DbVersion(version = "7006")
    public DbInteger gender;
    @DbVersion(version = "7009")
    public DbString city;
    @DbVersion(version = "7007")
    public DbInteger tuition;
    @DbVersion(version = "7006")
    public DbString nickname;
    @DbVersion(version = "7006")
    public DbBoolean is_military_service;
    public DbString tutor_contacted;
    public DbString tutor_contacted_date;
    public DbString tutor_visited;
    public DbString tutor_visited_date;
    @DbVersion(version = "7006", value = "0")
    public DbInteger info_level;
    @DbVersion(version = "7006")
    public DbString uuid;
    @DbVersion(version = "7015")
    public DbString phone_area_code;
    @DbVersion(version = "7015")
    public DbString phone_number;
    
    public static class UserSingleton extends DbSingleton<User> {
        public UserSingleton(Class<User> elementClass) {
            super(elementClass);
            // The singleton's table becomes a UserTable, so the user migrations below are the ones
            // run for this table.
            table = new UserTable(elementClass);
        }

        /**
         * The flush comes first, so local edits are sent before the downloaded copy is saved; if
         * the flush fails, failureCallback runs and nothing is fetched. On flush success, the
         * request runs synchronously on a pool thread and its result is handled in onPostExecute
         * on the main thread.
         */
        public void forceUpdate(final Runnable successCallback, final Runnable failureCallback) {
            User.singleton.getTable().flush(new Runnable() {
                @Override
                public void run() {
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of waiting in the default serial queue.
                    new AsyncTask<Void, Void, ServerRequest>() {

                        @Override
                        protected ServerRequest doInBackground(Void... voids) {
                            String[] parts = User.singleton.get().getId().toString().split("/");
                            String uuid =  parts[parts.length - 1];
                            ServerRequest request = new ServerRequest.Builder(table.name, ServerRequest.RequestName.GET_ELEMENTS).setUserId(uuid).build();
                            request.executeSynchronized();
                            return request;
                        }

                        @Override
                        protected void onPostExecute(ServerRequest serverRequest) {
                            super.onPostExecute(serverRequest);
                            if (serverRequest.isExecutionSuccess()) {
                                ServerRequest.DownloadResults downloadResults = serverRequest.getDownloadResults();
                                // An empty or missing element list counts as a failure; otherwise
                                // only the first downloaded element is kept as the user.
                                if (downloadResults.elements != null && downloadResults.elements.length() > 0) {
                                    DbElement[] newElements = table.createElements(downloadResults.elements);
                                    save((User)newElements[0], false);
                                    // The sync date goes under "last_sync_date_" plus the table
                                    // name, the same key pattern UserSchoolTable removes for its
                                    // own table.
                                    LocalStorage.getInstance().set("last_sync_date_" + table.name, downloadResults.getDate);
                                    successCallback.run();
                                } else {
                                    failureCallback.run();
                                }
                            } else {
                                failureCallback.run();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    failureCallback.run();
                }
            });
        }

        /**
         * After a web (Stripe) purchase: downloads the user again, then runs the callback whether
         * the download succeeded or not.
         */
        public void updateWithStripe(Runnable callback) {
            forceUpdate(callback, callback);
        }
    }

    public static class UserTable extends DbTable<User> {
        public UserTable(Class<User> elementClass) {
            super(elementClass);
        }
        
        @Override
        public void upgradeTable(final SQLiteDatabase db, int fromVersion) {
            // The generic upgrade runs first; the steps below then read the first row of the user
            // table and patch it only when that row has a non-empty email. A null cursor or an
            // empty table returns early, the latter after closing the cursor.
            super.upgradeTable(db, fromVersion);
            
            Cursor userCursor = db.rawQuery("select * from user", null);
            if (userCursor == null) return;
            if (!userCursor.moveToFirst()) {
                userCursor.close();
                return;
            }
            
            String email = userCursor.getString(userCursor.getColumnIndex("email"));
            
            if (!TextUtils.isEmpty(email)) {
                final User userProperties = singleton.getTable().getFields();
                final ContentValues values = new ContentValues();
                
                // The version gates add up: upgrading from 7006 runs both blocks, from 7008 only
                // the date block, and from 7009 or later neither.
                if (fromVersion < 7007) {
                    String avatar = userCursor.getString(userCursor.getColumnIndex("avatar"));
                    // The profile image is uploaded only when no avatar is stored and the image
                    // file exists locally, keyed by the email and the uuid taken from
                    // resource_uri.
                    if (TextUtils.isEmpty(avatar)) {
                        File file = LtgApp.getInstance().getFileStreamPath("fb_user_profile.jpg");
                        if (file.exists()) {
                            String[] parsedUrl = userCursor.getString(userCursor.getColumnIndex("resource_uri")).split("/");
                            String uuid = parsedUrl[parsedUrl.length - 1];
                            ImageUploader.getInstance().upload(email, uuid, file, new ImageUploader.ImageUploadListener() {
                                @Override
                                public void onSuccess(String imageUrl) {
                                    // On success, the returned URL is written to the avatar column
                                    // of every row, because update is called with no where clause.
                                    singleton.clear();
                                    values.put(userProperties.avatar.getName(), imageUrl);
                                    db.update(name, values, null, null);
                                }
        
                                @Override
                                public void onFailed(Exception e) {
                                    // upload failure is ignored
                                }
                            });
                        }
                    }
                }
                if (fromVersion < 7009) {
                    values.put(userProperties.client_creation_date.getName(), (String)null);
                    values.put(userProperties.creation_date.getName(), LtgUtilities.getUtcDate());
                }
                
                // The write happens only if a version block put something. With no where clause,
                // every user row gets the same values; singleton.clear() precedes this direct
                // write, as it does in the upload callback.
                if (values.size() > 0) {
                    singleton.clear();
                    db.update(name, values, null, null);
                }
            }
            userCursor.close();
        }
    }
}
