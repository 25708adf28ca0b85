/*
 * Stand-in for Twitter Kit 2.x's SessionManager: the signed-in sessions by user id, one of them active.
 */
package com.twitter.sdk.android.core;

import java.util.Map;

public interface SessionManager<T extends Session> {

    T getActiveSession();

    void setActiveSession(T session);

    T getSession(long id);

    void clearSession(long id);

    Map<Long, T> getSessionMap();
}
