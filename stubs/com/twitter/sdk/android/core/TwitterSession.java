/*
 * Stand-in for Twitter Kit 2.x's TwitterSession: a signed-in Twitter user (id, screen name, access token).
 */
package com.twitter.sdk.android.core;

public class TwitterSession extends Session<TwitterAuthToken> {
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        super(authToken, userId);
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
