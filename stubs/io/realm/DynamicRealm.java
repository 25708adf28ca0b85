/*
 * Stand-in for Realm (an object store kept in the app's files): the type handed to RealmMigration.migrate. The
 * stand-in keeps no schema, so it never migrates and nothing of this type is ever made.
 */
package io.realm;

public final class DynamicRealm {
    private DynamicRealm() {
    }
}
