/*
 * Stand-in for AppsFlyer's conversion listener (com.appsflyer); the served SDKs no longer have
 * the static API the app calls.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> data);

    void onInstallConversionFailure(String error);

    void onAppOpenAttribution(Map<String, String> data);

    void onAttributionFailure(String error);
}
