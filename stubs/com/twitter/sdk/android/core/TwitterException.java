/*
 * Stand-in for Twitter Kit 2.x's TwitterException: why a sign-in or an API call of the kit failed.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
