/*
 * Stand-in for Realm (an object store kept in the app's files): a query over the stored objects of one class.
 * Conditions are ANDed; or() starts a new group ORed with the ones before (AND binds tighter, as in Realm). The
 * results follow later changes to the store.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmQuery<E extends RealmModel> {
    final RealmStore store;
    private final Class<E> clazz;
    /** The ORed groups of ANDed conditions, each condition {Field, value}. */
    private final List<List<Object[]>> groups = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        groups.add(new ArrayList<Object[]>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addCondition(fieldName, value);
    }

    private RealmQuery<E> addCondition(String fieldName, Object value) {
        // A value whose type differs from the field's is not checked here and simply never
        // matches; Realm throws IllegalArgumentException for such a type mismatch.
        groups.get(groups.size() - 1).add(new Object[]{RealmStore.field(clazz, fieldName), value});
        return this;
    }

    public RealmQuery<E> or() {
        // A group left empty, as after a trailing or(), matches every object here; Realm rejects a
        // query that ends in or() with an exception.
        groups.add(new ArrayList<Object[]>());
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(copy(), null, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(copy(), fieldName, sortOrder);
    }

    /** The first stored object matching, or null. */
    public E findFirst() {
        List<E> found = find(null, Sort.ASCENDING);
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> copy() {
        RealmQuery<E> copy = new RealmQuery<>(store, clazz);
        copy.groups.clear();
        for (List<Object[]> group : groups) {
            copy.groups.add(new ArrayList<>(group));
        }
        return copy;
    }

    /** The matching objects now stored, in stored order or sorted by a field (nulls first when ascending). */
    List<E> find(String fieldName, Sort sortOrder) {
        List<E> found = new ArrayList<>();
        synchronized (store) {
            for (Object object : store.list(clazz)) {
                if (matches(object)) {
                    found.add(clazz.cast(store.view(object)));
                }
            }
        }
        if (fieldName != null) {
            final Field field = RealmStore.field(clazz, fieldName);
            final int direction = sortOrder == Sort.DESCENDING ? -1 : 1;
            Collections.sort(found, (a, b) -> direction * compare(RealmStore.get(field, a), RealmStore.get(field, b)));
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private boolean matches(Object object) {
        for (List<Object[]> group : groups) {
            boolean all = true;
            for (Object[] condition : group) {
                all &= RealmStore.same(RealmStore.get((Field) condition[0], object), condition[1]);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
