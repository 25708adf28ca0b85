/*
 * Stand-in for Twitter Kit 2.x's TwitterAuthClient: starts the kit's sign-in activity (OAuthActivity) for result
 * and remembers, in its public AuthState, the AuthHandler that waits for it; a successful sign-in becomes the active
 * session of Twitter.getSessionManager() before the app's callback runs.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public final AuthState authState = new AuthState();
    private final TwitterAuthConfig authConfig;

    public TwitterAuthClient() {
        authConfig = Twitter.getInstance().getAuthConfig();
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        AuthHandler handler = new AuthHandler(authConfig, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Twitter.getSessionManager().setActiveSession(result.data);
                callback.success(result);
            }

            @Override
            public void failure(TwitterException exception) {
                callback.failure(exception);
            }
        }, getRequestCode());
        // Nothing here clears authHandlerRef, so later sign-ins fail until the app does; the kit
        // clears it in its onActivityResult after the handler takes the result.
        if (!authState.beginAuthorize(activity, handler)) {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }

    public int getRequestCode() {
        return authConfig.getRequestCode();
    }
}
