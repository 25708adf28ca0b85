/*
 * Stand-in for Fabric's Kit: the base of the kits passed to Fabric.with (Crashlytics, Twitter Kit).
 * Fabric.with hands each kit the application Context, which a kit reads with getContext().
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit<Result> {

    private Context context;

    void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
