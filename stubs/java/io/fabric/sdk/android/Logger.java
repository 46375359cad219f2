/*
 * Stand-in for Fabric's Logger (io.fabric.sdk.android), which no registry serves: writes to logcat.
 */
package io.fabric.sdk.android;

import android.util.Log;

public class Logger {
    public void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
