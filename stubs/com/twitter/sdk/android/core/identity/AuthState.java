/*
 * Stand-in for Twitter Kit 2.x's AuthState: the AuthHandler of the sign-in in progress, if any (public here, as the
 * app reads it when its activity gets the result).
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

public class AuthState {
    public final AtomicReference<AuthHandler> authHandlerRef = new AtomicReference<>(null);

    /** Starts the handler's sign-in unless one is already in progress. */
    boolean beginAuthorize(Activity activity, AuthHandler authHandler) {
        if (!authHandlerRef.compareAndSet(null, authHandler)) {
            return false;
        }
        authHandler.authorize(activity);
        return true;
    }

    public boolean isAuthorizeInProgress() {
        return authHandlerRef.get() != null;
    }
}
