/*
 * Application singleton that sets up crash reporting, analytics, image loading and install
 * attribution when the process starts, then coordinates the session's server work. Activities
 * register through setCurrentActivity, and the asynchronous callbacks here report to whichever
 * activity is current at that moment. initBeforeGoDashboard arms toLoadData. onStart then asks the
 * server whether this app version is supported, and unless it says no, downloads fresh content and
 * flushes locally stored data. checkServerStatus is a separate probe that treats a 503 reply as
 * maintenance.
 */
package com.EvmeVan.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.EvmeVan.BuildConfig;
import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.notifications.LtgLocalNotification;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.fabric.sdk.android.Fabric;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LtgApp extends MultiDexApplication {
    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static LtgApp ltgApp;
    public static final String LTG_TAG = "LTG";
    public static String LTG_DATABASE_PATH = "DB.db";
    public static final String PROFILE_IMAGE_FILE = "fb_user_profile.jpg";
    public static String ANDROID_UID;
    public static final String SERVER_URL_PROPERTY = "ltg.server";

    public static LtgApp getInstance() {
        return ltgApp;
    }

    /**
     * The activity that download, version and maintenance callbacks report to; it is whatever
     * setCurrentActivity last stored and may be null.
     */
    private LtgActivity currentActivity;
    private boolean isActivityCreated = false;

    /**
     * True only after a download finished and LtgDatabase reported new data; onStart resets it
     * before each download.
     */
    private boolean isDataDownloaded = false;

    /**
     * Gate for the content download in onStart; initBeforeGoDashboard sets it to true, and nothing
     * in this class clears it.
     */
    private boolean toLoadData = false;

    /**
     * Filled from install attribution whose media source is University; null until such
     * attribution arrives.
     */
    private String schoolRefferalId;

    public String getSchoolRefferalId() {
        return schoolRefferalId;
    }

    public void setLoadData(boolean loadData) {
        toLoadData = loadData;
    }

    private static GoogleAnalytics googleAnalytics;
    public static Tracker googleAnalyticsTracker;

    @Override
    public void onCreate() {
        Log.i(LTG_TAG, "starting app");
        super.onCreate();
        // Started before the rest of the setup, so crashes during that setup can be reported.
        Fabric.with(this, new Crashlytics());

        ltgApp = this;
        // Code that reads ANDROID_UID before this line runs sees null.
        ANDROID_UID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));

        googleAnalytics = GoogleAnalytics.getInstance(this);
        googleAnalytics.setLocalDispatchPeriod(120); //dispatch every 2 minutes

        googleAnalyticsTracker = googleAnalytics.newTracker(getString(R.string.google_analytics_app_id));
        googleAnalyticsTracker.enableAdvertisingIdCollection(true);
        googleAnalyticsTracker.enableAutoActivityTracking(true);
        googleAnalyticsTracker.enableExceptionReporting(false);

        AnalyticsEvent.init();

        Fresco.initialize(this);

        AppsFlyerLib.setAppsFlyerKey(getString(R.string.appsflyer_dev_key));
        AppsFlyerLib.setUseHTTPFalback(true);
        // Both attribution callbacks apply the same rule, so whichever arrives last with a
        // University source and a non-empty campaign sets the referral id.
        AppsFlyerLib.registerConversionListener(this, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> data) {
                Log.i(LtgApp.LTG_TAG, " AppsFlyer install " + data.toString());

                if(data.containsKey("media_source") && data.get("media_source").equals("University")){
                    String refferalId = data.get("campaign");
                    // An empty or missing campaign leaves any earlier referral id unchanged.
                    if(TextUtils.isEmpty(refferalId) == false){
                        schoolRefferalId = refferalId;
                    }
                }
            }

            @Override
            public void onInstallConversionFailure(String error) {
                Log.e(LtgApp.LTG_TAG, "AppsFlyer installation failed " + error);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
                Log.i(LtgApp.LTG_TAG, " AppsFlyer open " + data.toString());

                if(data.containsKey("media_source") && data.get("media_source").equals("University")){
                    String refferalId = data.get("campaign");
                    if(TextUtils.isEmpty(refferalId) == false){
                        schoolRefferalId = refferalId;
                    }
                }
            }

            @Override
            public void onAttributionFailure(String error) {
                Log.e(LtgApp.LTG_TAG, "AppsFlyer attribution failed " + error);
            }
        });
    }

    // --------- Download/Upload content -------- //

    public void onStart() {
        // Content is downloaded only after the version check calls back, which happens unless the
        // server reports this version unsupported.
        checkVersionStatus(new Runnable() {
            @Override
            public void run() {
                if (toLoadData) {
                    // Reset first so isDataDownloaded reads false while this download is pending.
                    isDataDownloaded = false;
                    UserInfo userInfo = UserInfo.getInstance();
                    // Without a logged-in user, neither the download nor the local data flush is
                    // started.
                    if (!userInfo.isUserLoggedIn())
                        return;

                    Log.i(LTG_TAG,  "load new data...");

                    LtgDatabase ltgDatabase = LtgDatabase.getInstance();
                    ltgDatabase.downloadData(new LtgDatabase.ContentCallbacks() {
                        @Override
                        public void onDataUploaded() {
                            // A finished download counts only when the database reports new data;
                            // otherwise the current activity gets no callback.
                            if (LtgDatabase.getInstance().isNewDataDownloaded()) {
                                isDataDownloaded = true;
                                Log.i(LTG_TAG, "finish loading success");
                                if (currentActivity != null)
                                    currentActivity.onDataUploaded();
                            }

                        }

                        @Override
                        public void onDataUploadFailed() {
                            isDataDownloaded = false;
                            Log.w(LTG_TAG, "finish loading failure");
                            if (currentActivity != null)
                                currentActivity.onDataUploadFailed();
                        }
                    });

                    Log.i(LTG_TAG,  "send local data...");

                    // The flush is requested right after downloadData is called, not from its
                    // callbacks, and its outcome is only logged.
                    LtgDatabase.getInstance().
                            flush(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(LTG_TAG, "success to send local data");
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(LTG_TAG, "failed to send local data");
                                }
                            });
                }
            }
        });
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
    }

    public void onStop() {
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Arms the content download for the next onStart, identifies the user to analytics, schedules
     * local notifications, applies the user's language and refreshes progress, points and popups.
     * It must run before onStart for that onStart to download.
     */
    public void initBeforeGoDashboard(boolean isUpdateUserProgress) {
        LtgApp.getInstance().setLoadData(true);
        AnalyticsEvent.identify(User.singleton.get());
        LtgLocalNotification.getInstance().scheduleAll();

        // set content language according to user choice
        LtgUtilities.setLocale(UserInfo.getInstance().getLanguage());
        // set preference language according to user choice
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("language",
                getResources().getStringArray(
                        R.array.languages_values)[UserInfo.getInstance().getLanguage().ordinal()])
                .apply();

        // Profile progress, points and popups are refreshed on every call; only the general
        // progress update is optional.
        if (isUpdateUserProgress) {
            UserProgress.getInstance().update(false);
        }
        UserProfileProgress.getInstance().update();
        PointsSystem.getInstance().update();
        UserInfo.getInstance().initPopups();
    }

    public boolean isDataDownloaded() {
        return isDataDownloaded;
    }

    public void setDataDownloaded(boolean dataDownloaded) {
        isDataDownloaded = dataDownloaded;
    }

    /**
     * Subclasses implement onServerConnected; onServerMaintenance shows an OK-only dialog on the
     * current activity unless overridden.
     */
    public abstract static class OnServerMaintenanceListener {

        public abstract void onServerConnected();

        public void onServerMaintenance() {
            new AlertDialog.Builder(LtgApp.getInstance().currentActivity)
                    .setTitle(LtgApp.getInstance().getString(R.string.dialog_maintanance_title))
                    .setMessage(LtgApp.getInstance().getString(R.string.dialog_maintanance_message))
                    .setPositiveButton(LtgApp.getInstance().getString(R.string.choice_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
    }

    /**
     * Runs the probe on the thread pool executor so it does not queue behind tasks on AsyncTask's
     * serial executor, then calls exactly one listener method.
     */
    public void checkServerStatus(final OnServerMaintenanceListener onServerMaintenanceListener) {
        (new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Stays null when the request throws, such as after the 10 second connect timeout,
                // and null is then handled as connected.
                Integer responseCode = null;
                try {
                    OkHttpClient mHttpClient = new OkHttpClient();
                    mHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
                    // A GET of the backend base URL whose body is ignored; only the status code
                    // matters.
                    Response response = mHttpClient.newCall(new Request.Builder().url(LtgApp.getInstance().getServerUrl()).get().build()).execute();
                    responseCode = response.code();
                    response.body().close();

                } catch (Exception ignore) {
                }
                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                // Runs on the main thread, so listener methods may touch the UI.
                super.onPostExecute(responseCode);
                // Only 503 means maintenance; any other code, such as 200 or 500, goes to
                // onServerConnected.
                if (responseCode != null && responseCode == 503)
                    onServerMaintenanceListener.onServerMaintenance();
                else
                    onServerMaintenanceListener.onServerConnected();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs callback unless the server explicitly reports this version unsupported; a missing
     * package record, failed request, malformed reply or empty objects array all let the flow
     * continue.
     */
    private void checkVersionStatus(final Runnable callback) {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The platform is sent as the Android constant's ordinal, not its name.
            String platform = String.valueOf(User.PLATFORM.Android.ordinal());
            final ServerRequest serverRequest = new ServerRequest.Builder("versionstatus", ServerRequest.RequestName.GET_RESULT).setParams(new String[]{"version", "platform"}, new String[]{version, platform}).build();
            serverRequest.execute(new Runnable() {
                @Override
                public void run() {
                    if (serverRequest.isExecutionSuccess()) {
                        try {
                            JSONObject response = new JSONObject(serverRequest.getResponseMessage());
                            // Only the first object's is_supported is read; if that key is absent,
                            // JSONException reaches the catch below, which still runs callback.
                            if (response.has("objects") && response.getJSONArray("objects").length() > 0 && !response.getJSONArray("objects").getJSONObject(0).getBoolean("is_supported")) {
                                // Callback is not run on this branch, so no download follows; the
                                // dialog appears only if an activity is current.
                                if (currentActivity != null)
                                    currentActivity.showUpdateVersionDialog();
                            } else {
                                callback.run();
                            }
                        } catch (JSONException e) {
                            Log.d(LTG_TAG, "can't check the version status: " + e.getMessage());
                            callback.run();
                        }
                    } else {
                        callback.run();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LTG_TAG, "can't check the version status: " + e.getMessage());
            callback.run();
        }
    }

    /**
     * The backend's base URL, ending in "/": the system property "ltg.server" when set (a run on
     * this machine points it at the local server), else BuildConfig.SERVER_PATH.
     */
    public String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, BuildConfig.SERVER_PATH);
    }

    public LtgActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(LtgActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setIsActivityCreated(boolean isActivityCreated) {
        this.isActivityCreated = isActivityCreated;
    }

    public boolean isActivityCreated() {
        return this.isActivityCreated;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
