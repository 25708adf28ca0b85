/*
 * Stand-in for Twitter Kit 2.x's Result: what a kit call hands to Callback.success.
 */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
