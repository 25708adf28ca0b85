/*
 * Stand-in for Realm (an object store kept in the app's files): the superclass of the app's stored classes. An
 * object returned by a Realm (from a query or copyToRealmOrUpdate) is the stored one; an object the app made
 * itself is unmanaged until a copy of it is stored.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** The store holding this object; null while unmanaged. */
    transient RealmStore store;

    /**
     * Removes this stored object from its Realm, inside a transaction; the file changes at the commit.
     */
    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Only an object stored in a Realm can be deleted from it.");
        }
        store.delete(this);
    }

    /**
     * False once a stored object has been deleted; unmanaged objects are always valid.
     */
    public static <E extends RealmModel> boolean isValid(E object) {
        if (object instanceof RealmObject && ((RealmObject) object).store != null) {
            return ((RealmObject) object).store.contains(object);
        }
        return true;
    }
}
