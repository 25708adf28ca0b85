/*
 * Stand-in for Realm (an object store kept in the app's files): a handle on the RealmStore of one file. Every
 * instance opened on the same file shares that store, its objects and its transaction; changes are made between
 * beginTransaction and commitTransaction, which writes the file.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;

public final class Realm implements Closeable {
    static Context applicationContext;

    private final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        // Any thread may use what this returns; Realm throws IllegalStateException when an
        // instance or its objects are used off the thread that opened them.
        return new Realm(RealmStore.open(configuration.file));
    }

    public void beginTransaction() {
        store.beginTransaction();
    }

    public void commitTransaction() {
        store.commitTransaction();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Stores a copy of the object and returns the stored one. A stored object of the same class with the same
     * primary key (the field named "id") takes the copy's field values instead.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.copyToRealmOrUpdate(object);
    }

    /**
     * Nothing stays open between calls (the file is read once and written at each commit), so there is nothing
     * to release; the objects read stay usable.
     */
    @Override
    public void close() {
    }
}
