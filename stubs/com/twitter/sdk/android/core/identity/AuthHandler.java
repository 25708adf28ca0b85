/*
 * Stand-in for Twitter Kit 2.x's AuthHandler: starts OAuthActivity with the app's consumer key for result under the
 * kit's request code, and turns that result into a TwitterSession for the callback, or a TwitterException.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class AuthHandler {
    private final TwitterAuthConfig authConfig;
    private final Callback<TwitterSession> callback;
    private final int requestCode;

    AuthHandler(TwitterAuthConfig authConfig, Callback<TwitterSession> callback, int requestCode) {
        this.authConfig = authConfig;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    void authorize(Activity activity) {
        Intent intent = new Intent(activity, OAuthActivity.class);
        intent.putExtra(OAuthActivity.EXTRA_CONSUMER_KEY, authConfig.getConsumerKey());
        intent.putExtra(OAuthActivity.EXTRA_CONSUMER_SECRET, authConfig.getConsumerSecret());
        activity.startActivityForResult(intent, requestCode);
    }

    /** Handles the result when it is this handler's request code (returns false otherwise). */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra(OAuthActivity.EXTRA_TOKEN),
                    data.getStringExtra(OAuthActivity.EXTRA_TOKEN_SECRET));
            TwitterSession session = new TwitterSession(token, data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0),
                    data.getStringExtra(OAuthActivity.EXTRA_SCREEN_NAME));
            callback.success(new Result<TwitterSession>(session));
        } else if (data != null && data.hasExtra(OAuthActivity.EXTRA_AUTH_ERROR)) {
            callback.failure(new TwitterException(data.getStringExtra(OAuthActivity.EXTRA_AUTH_ERROR)));
        } else {
            callback.failure(new TwitterException("Authorize failed."));
        }
        return true;
    }
}
