/*
 * Realm migration hook that only logs the old and new schema versions at verbose level and changes
 * no schema or data.
 */
package me.b0ne.android.apps.beeter.models;

import android.util.Log;

public final class AppPrefsMigration implements io.realm.RealmMigration {

    @Override
    public final void migrate(final io.realm.DynamicRealm realm, final long oldVersion, final long newVersion) {

        Log.v("TEST", "realm migrate oldversion : " + oldVersion + ", newVersion : " + newVersion);
    }

}
