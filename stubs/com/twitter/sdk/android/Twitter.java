/*
 * Stand-in for Twitter Kit 2.x's Twitter kit: started by Fabric.with(context, new Twitter(authConfig)); it holds the
 * app's TwitterAuthConfig and the session manager, whose sessions are kept in the app's SharedPreferences.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.PersistedSessionManager;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Twitter extends Kit<Boolean> {
    private final TwitterAuthConfig authConfig;
    private SessionManager<TwitterSession> sessionManager;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public static Twitter getInstance() {
        Twitter twitter = Fabric.getKit(Twitter.class);
        if (twitter == null) {
            throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
        }
        return twitter;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        Twitter twitter = getInstance();
        synchronized (twitter) {
            if (twitter.sessionManager == null) {
                twitter.sessionManager = new PersistedSessionManager(twitter.getContext());
            }
            return twitter.sessionManager;
        }
    }

    /** Signs the active user out of the kit: clears the active session (no request is sent). */
    public static void logOut() {
        SessionManager<TwitterSession> sessionManager = getSessionManager();
        TwitterSession session = sessionManager.getActiveSession();
        if (session != null) {
            sessionManager.clearSession(session.getId());
        }
    }
}
