/*
 * Stand-in for Realm (an object store kept in the app's files): the order of sorted results.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
