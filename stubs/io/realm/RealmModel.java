/*
 * Stand-in for Realm (an object store kept in the app's files): the type of the objects a Realm stores.
 */
package io.realm;

public interface RealmModel {
}
