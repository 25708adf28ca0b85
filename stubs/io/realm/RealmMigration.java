/*
 * Stand-in for Realm (an object store kept in the app's files): a schema migration, implemented by the app.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
