/*
 * Stand-in for Twitter Kit 2.x's TwitterAuthConfig: the app's consumer key and secret, and the request code of the
 * sign-in activity (140, as in the kit).
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private static final int DEFAULT_AUTH_REQUEST_CODE = 140;
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        // Keeps a null key or secret; the kit throws IllegalArgumentException.
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public int getRequestCode() {
        return DEFAULT_AUTH_REQUEST_CODE;
    }
}
