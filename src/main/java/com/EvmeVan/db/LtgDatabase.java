/*
 * Maintains the app's single SQLite database as two groups of tables: content tables followed by
 * user tables. The constructor merges both groups into the shared static tables array and gives
 * each table the server handler that matches its kind. Schema creation and upgrades are delegated
 * to each table. Bundled JSON seeds content tables that are empty and have never synced, and the
 * download, flush and update methods fan out across the tables. A Counter gathers the per-table
 * completions so that a single callback runs at the end.
 */
package com.EvmeVan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Event;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Passage;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.ProgramRound;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.content.Xray;
import com.EvmeVan.db.serverhandlers.BookmarkedQuestionHandler;
import com.EvmeVan.db.serverhandlers.LtgServerCreationDateHandler;
import com.EvmeVan.db.serverhandlers.LtgServerEmailHandler;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;
import com.EvmeVan.db.serverhandlers.LtgServerPointsHandler;
import com.EvmeVan.db.serverhandlers.LtgServerSingletonHandler;
import com.EvmeVan.db.serverhandlers.LtgServerStatisticsHandler;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.Elimination;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserConceptStatistics;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.db.user.UserSectionStatistics;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.notifications.LtgLocalNotification;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.Counter;
import com.EvmeVan.util.LtgUtilities;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper subclass reached only through getInstance, because the constructor is private.
 */
public class LtgDatabase extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade with the stored version when this number
     * is higher than it.
     */
    public static final int DATABASE_VERSION = 7015;
    /**
     * Nineteen tables whose server handlers are all LtgServerHandler. They are seeded from bundled
     * JSON and fixed by fixContentTables.
     */
    public static DbTable<?> [] contentTables = {Category.table, Section.table, Lesson.table, Flashcard.table, QuestionSet.table, Question.table, Choice.table, Xray.table, Concept.table, Passage.table, Tutor.table, School.table, PointsEvent.table, AppGeneralData.table, QuestionOfTheDay.table, Event.table, Program.table, ProgramRound.table, QuestionMeta.table};
    /**
     * Fifteen per-user tables; clearTables empties them and flush pushes them to the server.
     */
    public static DbTable<?> [] userTables = {Attempt.table, TheoryLearned.table, User.singleton.getTable(), UserNotification.table, Elimination.table, BookmarkedQuestion.table, BookmarkedFlashcard.table, UserSchool.table, UserSectionStatistics.table, UserConceptStatistics.table, UserTutorConnection.table, Email.table, PointsAudit.table, UserExtraInfo.table, UserCategoryInfo.table};
    /**
     * Stays null until the first instance is built. After that it holds all 34 tables, content
     * first, and onCreate, onUpgrade and the sync methods iterate over it.
     */
    public static DbTable<?> [] tables;

    private static LtgDatabase ltgDatabase;
    private List<String> keywords;

    private LtgDatabase(Context context) {
        super(context, LtgApp.LTG_DATABASE_PATH, null, DATABASE_VERSION);
        // Content tables fill indexes 0 to 18 and user tables fill 19 to 33. For example, index 19
        // maps to userTables[0], which is Attempt.table.
        tables = new DbTable[userTables.length + contentTables.length];
        for(int i = 0; i < tables.length; i++) {
            if(i < contentTables.length) {
                tables[i] = contentTables[i];
            } else {
                tables[i] = userTables[i - contentTables.length];
            }
        }

        // Matching is exact and case-sensitive, so isKeyword("order") is true and
        // isKeyword("Order") is false.
        keywords = Arrays.asList("order", "index");

        for(DbTable<?> dbTable: contentTables)
            dbTable.setServerHandler(new LtgServerHandler(dbTable));

        // Handlers are chosen by identity comparison with each table instance. Elimination.table
        // matches none of these checks, and UserCategoryInfo.table gets a handler only when the
        // ltg_property_score_categories resource is true.
        for(DbTable<?> dbTable: userTables) {
            if(dbTable == Attempt.table ||
                dbTable == TheoryLearned.table ||
                dbTable == UserTutorConnection.table)
                dbTable.setServerHandler(new LtgServerHandler(dbTable));

            if(dbTable == BookmarkedFlashcard.table ||
                dbTable == UserSchool.table ||
                dbTable == UserExtraInfo.table ||
                dbTable == UserNotification.table ||
                (dbTable == UserCategoryInfo.table && LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_score_categories)))
                dbTable.setServerHandler(new LtgServerCreationDateHandler(dbTable));

            if(dbTable == User.singleton.getTable())
                dbTable.setServerHandler(new LtgServerSingletonHandler(dbTable));

            if (dbTable == UserSectionStatistics.table ||
                dbTable == UserConceptStatistics.table)
                dbTable.setServerHandler(new LtgServerStatisticsHandler(dbTable));

            if(dbTable == Email.table)
                dbTable.setServerHandler(new LtgServerEmailHandler(dbTable));

            if(dbTable == PointsAudit.table)
                dbTable.setServerHandler(new LtgServerPointsHandler(dbTable));

            if (dbTable == BookmarkedQuestion.table) {
                dbTable.setServerHandler(new BookmarkedQuestionHandler(dbTable));
            }
        }
    }

    /**
     * Synchronized, so concurrent first callers share one instance, and the instance is always
     * built with the application context from LtgApp.
     */
    public static synchronized LtgDatabase getInstance() {
        if(ltgDatabase == null) {
            ltgDatabase = new LtgDatabase(LtgApp.getInstance());
        }

        return ltgDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for(DbTable<?> dbTable: tables) {
            dbTable.createTable(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for(DbTable<?> dbTable: tables) {
            dbTable.upgradeTable(db, oldVersion);
        }
    }

    /**
     * Returns true when the user has no client creation date. It also returns true when any
     * relevant table is both empty and missing its last_sync_date_ key, and it stops at the first
     * such table.
     */
    public boolean checkIfNeedToUpdated() {
        boolean createNewUser = ((User)User.singleton.get()).client_creation_date.getValue() == null;
        if(!createNewUser)
        {
            for(DbTable dbTable: tables) {
                // Elimination, Email and the two statistics tables are never counted as missing.
                // UserCategoryInfo is counted only when the score-categories resource is enabled,
                // matching the handler setup in the constructor.
                if(dbTable.noFilters().getSize() == 0 &&
                    !LocalStorage.getInstance().hasKey("last_sync_date_" + dbTable.name) &&
                    dbTable != Elimination.table &&
                    dbTable != Email.table &&
                    dbTable != UserSectionStatistics.table &&
                    dbTable != UserConceptStatistics.table &&
                    (dbTable != UserCategoryInfo.table || LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_score_categories))
                ) {
                    return true;
                }
            }
        }

        return createNewUser;
    }

    /**
     * Seeds content on a thread-pool background thread and then runs callback on the main thread
     * through onPostExecute.
     */
    public void loadStaticContent(Runnable callback) {
        new AsyncTask<Void, Void, Void>() {
            // Counts tables that were empty and unsynced. The count increases before any file is
            // read, so a table whose JSON failed to load still triggers fixContentTables.
            int fixTablesCount = 0;

            @Override
            protected Void doInBackground(Void... params) {
                for(DbTable<?> dbTable: contentTables) {
                    // Only tables that are empty and have never synced are seeded, so content that
                    // is already stored or synced is never overwritten here.
                    if(dbTable.noFilters().getSize() == 0 &&
                        !LocalStorage.getInstance().hasKey("last_sync_date_" + dbTable.name)) {
                        fixTablesCount++;
                        // A table can have several names, and each one loads its own file. Two
                        // names mean two files, content/<name>.json, read one after the other.
                        for(String name: dbTable.getNames()) {
                            try {
                                // A missing file or a malformed object is caught below and logged,
                                // and the loop moves on to the next name. Failures are never
                                // passed to callback.
                                String elementJsonString = LtgUtilities.readFile("content/" + name + ".json");
                                // Each file must be a JSON object whose "objects" field is an
                                // array. Otherwise the cast or get throws and that name is
                                // skipped.
                                JSONArray elementArray = (JSONArray)new JSONObject(elementJsonString).get("objects");
                                DbElement [] elements = dbTable.createElements(elementArray);

                                dbTable.addAll(elements, false);
                            } catch(Exception e) {
                                Log.e("LTG", "failed to create static data.\ntable name: " + dbTable.name + ", reason: " + e.getMessage());
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                 // When nothing was seeded, callback runs at once and skips the per-table fixing
                 // pass.
                 if(fixTablesCount > 0)
                     fixContentTables(callback);
                else
                    callback.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts one background task per content table, 19 in all, so the tables are fixed in parallel
     * on the thread pool.
     */
    private void fixContentTables(Runnable callback) {
        final Counter counter = new Counter(contentTables.length);

        for(final DbTable<?> table: contentTables) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    table.fixTable(getWritableDatabase());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // All tasks share one counter sized to contentTables. callback runs only from
                    // the onPostExecute whose increment returns true.
                    if(counter.increment()) {
                        callback.run();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Removes rows from user tables only and leaves content tables as they are.
     */
    public void clearTables() {
        for(DbTable<?> table: userTables)
            table.removeAll();
    }

    public boolean isKeyword(String text) {
        return keywords.contains(text);
    }

    /**
     * Asks all 34 tables to download. Success and failure runnables share downloadCounter, so
     * whichever call makes the increment that returns true decides between onDataUploaded and
     * onDataUploadFailed.
     */
    public void downloadData(final ContentCallbacks contentCallbacks) {
        // Sized to all tables, because each table reports exactly once through either its success
        // runnable or its failure runnable.
        final Counter downloadCounter = new Counter(tables.length);

        for(DbTable<?> table : tables) {
            table.downloadData(
                new Runnable() {
                    @Override
                    public void run() {
                        if(downloadCounter.increment())
                            contentCallbacks.onDataUploaded();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if(downloadCounter.increment())
                            contentCallbacks.onDataUploadFailed();
                    }
                }
            );
        }
    }

    /**
     * Short-circuits on the first table that reports new data, and returns false when no table
     * does.
     */
    public boolean isNewDataDownloaded() {
        for(DbTable<?> table : tables) {
            if(table.isNewDataDownloaded()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pushes only the 15 user tables. As in downloadData, the runnable that makes the deciding
     * increment chooses between successCallback and failureCallback.
     */
    public void flush(final Runnable successCallback, final Runnable failureCallback) {
        final Counter flushCounter = new Counter(userTables.length);

        for(DbTable<?> table : userTables) {
            table.flush(
                new Runnable() {
                    @Override
                    public void run() {
                        if(flushCounter.increment())
                            successCallback.run();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if(flushCounter.increment())
                            failureCallback.run();
                    }
                }
            );
        }
    }

    /**
     * Waits until every table has finished updateData. It then repairs all tables and refreshes
     * the dependent app state in the background before running callback on the main thread.
     */
    public void updateLocalData(final Runnable callback) {
        final Counter counter = new Counter(tables.length);

        for(final DbTable<?> table: tables)
            table.updateData(new Runnable() {
                @Override
                public void run() {
                    if(counter.increment()) {
                        // The follow-up task is started only from the completion whose increment
                        // returns true, so the repair pass is not repeated for each table.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // Repairs all 34 tables here, unlike fixContentTables, which
                                // repairs only content tables.
                                for(DbTable<?> dbTable : tables)
                                    dbTable.fixTable(getWritableDatabase());

                                // Runs after the tables are repaired and before the points,
                                // notification, locale and progress updates that follow.
                                User.singleton.clear();

                                PointsSystem.getInstance().update();
                                LtgLocalNotification.getInstance().scheduleAll();
                                // Applies the language stored in UserInfo, taken after the tables
                                // were refreshed.
                                LtgUtilities.setLocale(UserInfo.getInstance().getLanguage());
                                UserProgress.getInstance().update();
                                UserProfileProgress.getInstance().update();
                                UserInfo.getInstance().initPopups();

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                callback.run();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
    }

    /**
     * Receives the single outcome of downloadData, chosen by the counter in that method.
     */
    public interface ContentCallbacks {
        void onDataUploaded();
        void onDataUploadFailed();
    }
}
