/*
 * Tags crash reports with a location message, and with the session's numeric id as text as the
 * user identifier.
 */
package me.b0ne.android.apps.beeter.models;

import com.crashlytics.android.Crashlytics;

public final class CrashReporter {
    public static void logCrashContext(String location, com.twitter.sdk.android.core.Session session) {
        long userId = session.getId();
        String userIdStr = String.valueOf(userId);

        Crashlytics.log(location);
        Crashlytics.setUserIdentifier(userIdStr);
    }
}
