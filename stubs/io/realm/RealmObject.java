/*
 * Stand-in for Realm (an object store kept in the app's files): the superclass of the app's stored classes. An
 * object returned by copyToRealmOrUpdate is the stored one; a query gives its own objects over the stored ones, as
 * Realm does (their transient fields are their own); an object the app made itself is unmanaged until a copy of it
 * is stored.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** The store holding this object; null while unmanaged. */
    transient RealmStore store;
    /** The stored object that this object of a query stands for; null for the stored one itself. */
    transient RealmObject row;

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
