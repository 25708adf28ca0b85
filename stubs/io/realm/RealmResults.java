/*
 * Stand-in for Realm (an object store kept in the app's files): the stored objects a query matches. Like Realm's,
 * the list is live: after any change to the store it looks again, so a deleted object drops out of it.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final String fieldName;
    private final Sort sortOrder;
    private List<E> rows;
    private int version;

    RealmResults(RealmQuery<E> query, String fieldName, Sort sortOrder) {
        this.query = query;
        this.fieldName = fieldName;
        this.sortOrder = sortOrder;
    }

    private List<E> rows() {
        synchronized (query.store) {
            if (rows == null || version != query.store.version) {
                rows = query.find(fieldName, sortOrder);
                version = query.store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /**
     * Deletes every object of the results from the Realm, inside a transaction; false if there were none.
     */
    public boolean deleteAllFromRealm() {
        synchronized (query.store) {
            query.store.checkInTransaction();
            List<E> all = new ArrayList<>(rows());
            for (E object : all) {
                query.store.delete(object);
            }
            return !all.isEmpty();
        }
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query, fieldName, sortOrder);
    }
}
