/*
 * Stand-in for Twitter Kit 2.x's Session: a user id with its credentials.
 */
package com.twitter.sdk.android.core;

public class Session<T extends AuthToken> {
    private final T authToken;
    private final long id;

    public Session(T authToken, long id) {
        this.authToken = authToken;
        this.id = id;
    }

    public T getAuthToken() {
        return authToken;
    }

    public long getId() {
        return id;
    }
}
