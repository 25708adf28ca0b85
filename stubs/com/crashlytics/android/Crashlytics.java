/*
 * Stand-in for Crashlytics (crash reporting kit): nothing is reported; log lines and the user identifier go to
 * android.util.Log under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    private static final String TAG = "Crashlytics";

    /**
     * Crashlytics keeps these for crash reports, not logcat.
     */
    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }
}
