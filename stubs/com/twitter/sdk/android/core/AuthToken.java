/*
 * Stand-in for Twitter Kit 2.x's AuthToken: the base type of a session's credentials (TwitterAuthToken here).
 */
package com.twitter.sdk.android.core;

public abstract class AuthToken {
}
