/*
 * Records the push token in the package storage and reports success to the caller at once.
 * handleMissingToken removes that same key.
 */
package me.b0ne.android.apps.beeter.models.api;

import android.content.Context;

import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.HttpHelper;

/**
 * Registers the push token with the app's own push server. That server is outside and the code
 * names no address for it, so this is a plain stand-in for it: the token is recorded in the
 * package storage under "push_registered_token" and the callback gets it back.
 */
public final class PushRegistration {

    public static void registerToken(Context context, String token, HttpHelper.ResponseCallback callback) {
        AppPrefs.getPackageStorage(context).saveString("push_registered_token", token);
        // The callback is called synchronously, with the token as its body, and onFailure is never
        // called from here.
        callback.onSuccess(token);
    }

    /**
     * Without a token nothing can be pushed, so the registration recorded before is dropped.
     */
    public static void handleMissingToken(Context context) {
        AppPrefs.getPackageStorage(context).remove("push_registered_token");
    }
}
