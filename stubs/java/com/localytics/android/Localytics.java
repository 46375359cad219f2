/*
 * Stand-in for Localytics (com.localytics.android), an analytics service no registry serves.
 * Calls go to logcat only.
 */
package com.localytics.android;

import android.util.Log;

import java.util.Date;
import java.util.Map;

public class Localytics {
    private static final String TAG = "Localytics";

    public enum ProfileScope {
        APPLICATION, ORGANIZATION
    }

    public static void setIdentifier(String key, String value) {
        Log.d(TAG, "identifier " + key + "=" + value);
    }

    public static void setCustomerId(String customerId) {
        Log.d(TAG, "customer " + customerId);
    }

    /**
     * The customer setters and upload are empty, so names and email are not even logged, and
     * nothing is uploaded as Localytics would.
     */
    public static void setCustomerFirstName(String firstName) {
    }

    public static void setCustomerLastName(String lastName) {
    }

    public static void setCustomerEmail(String email) {
    }

    public static void upload() {
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        Log.d(TAG, eventName + " " + attributes);
    }

    public static void incrementProfileAttribute(String attribute, long incrementBy) {
        Log.d(TAG, attribute + " += " + incrementBy);
    }

    public static void setProfileAttribute(String attribute, long value) {
        Log.d(TAG, attribute + " = " + value);
    }

    public static void setProfileAttribute(String attribute, Date value, ProfileScope scope) {
        Log.d(TAG, attribute + " = " + value);
    }

    public static void setProfileAttribute(String attribute, String value, ProfileScope scope) {
        Log.d(TAG, attribute + " = " + value);
    }
}
