/*
 * Stand-in for Twitter Kit 2.x's PersistedSessionManager: keeps the TwitterSessions, and which one is active, in the
 * app's SharedPreferences (file "com.twitter.sdk.android:session_store"), so a restart keeps the login.
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PersistedSessionManager implements SessionManager<TwitterSession> {
    private final SharedPreferences preferences;
    private final Map<Long, TwitterSession> sessions = new LinkedHashMap<>();
    private TwitterSession activeSession;

    public PersistedSessionManager(Context context) {
        preferences = context.getSharedPreferences("com.twitter.sdk.android:session_store", Context.MODE_PRIVATE);
        try {
            JSONArray stored = new JSONArray(preferences.getString("sessions", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject session = stored.getJSONObject(i);
                TwitterAuthToken token = new TwitterAuthToken(session.getString("token"), session.getString("secret"));
                sessions.put(session.getLong("user_id"), new TwitterSession(token, session.getLong("user_id"),
                        session.optString("user_name", null)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        activeSession = sessions.get(preferences.getLong("active_session_id", 0));
    }

    @Override
    public synchronized TwitterSession getActiveSession() {
        return activeSession;
    }

    @Override
    public synchronized void setActiveSession(TwitterSession session) {
        // A null session throws NullPointerException here; Twitter Kit's manager throws
        // IllegalArgumentException.
        sessions.put(session.getId(), session);
        activeSession = session;
        save();
    }

    @Override
    public synchronized TwitterSession getSession(long id) {
        return sessions.get(id);
    }

    @Override
    public synchronized void clearSession(long id) {
        sessions.remove(id);
        if (activeSession != null && activeSession.getId() == id) {
            activeSession = null;
        }
        save();
    }

    @Override
    public synchronized Map<Long, TwitterSession> getSessionMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(sessions));
    }

    private void save() {
        JSONArray stored = new JSONArray();
        try {
            for (TwitterSession session : sessions.values()) {
                stored.put(new JSONObject().put("user_id", session.getId()).put("user_name", session.getUserName())
                        .put("token", session.getAuthToken().token).put("secret", session.getAuthToken().secret));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        preferences.edit().putString("sessions", stored.toString())
                .putLong("active_session_id", activeSession == null ? 0 : activeSession.getId()).apply();
    }
}
