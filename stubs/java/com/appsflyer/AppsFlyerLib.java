/*
 * Stand-in for AppsFlyer's attribution SDK (com.appsflyer, old static API), an analytics service
 * the served SDKs no longer match. It keeps the key and listener, sends nothing and so never
 * reports an attribution.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static String appsFlyerKey;
    private static AppsFlyerConversionListener conversionListener;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void setUseHTTPFalback(boolean useHttpFallback) {
    }

    public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public static void sendTracking(Context context) {
        Log.d(TAG, "tracking");
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.d(TAG, eventName + " " + eventValue);
    }
}
