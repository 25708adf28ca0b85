package io.realm.internal.a;

import io.realm.internal.SharedRealm;
import io.realm.internal.Table;
import io.realm.internal.Util;
import io.realm.internal.c;
import io.realm.internal.n;
import io.realm.internal.o;
import io.realm.m;
import io.realm.s;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mediator that only exposes a subset of its mediated model classes.
 */
public final class FilteredMediator extends n {
    // The delegate mediator. Can be null in which case there are no known classes.
    private final n a;

    // The set of classes that this mediator exposes.
    private final Set<Class<? extends s>> b;

    /**
     * Constructor, which creates the mediator based on a delegate and a list of allowed classes.
     *
     * @param delegate the mediator this mediator delegate to
     * @param allowedClasses the exposed classes.
     */
    public FilteredMediator(n delegate, Collection<Class<? extends s>> allowedClasses) {
        // The delegate may be null. Then the exposed set stays empty, so d throws before any call
        // reaches the delegate.
        this.a = delegate;

        Set<Class<? extends s>> set = new HashSet<Class<? extends s>>();

        if (delegate != null) {
            Set<Class<? extends s>> delegateClasses = delegate.a();
            // Keeps only the classes that are both allowed and known to the delegate. Other
            // allowed classes are dropped without error, and duplicates collapse into one entry.
            for (Class<? extends s> allowedClass : allowedClasses) {
                if (delegateClasses.contains(allowedClass)) {
                    set.add(allowedClass);
                }
            }
        }
        this.b = Collections.unmodifiableSet(set);
    }

    @Override
    public Table a(Class<? extends s> clazz, SharedRealm sharedRealm) {
        // d must run first. It rejects classes outside the exposed set, even ones the delegate
        // itself would accept.
        d(clazz);
        return a.a(clazz, sharedRealm);
    }

    @Override
    public c a(Class<? extends s> clazz, SharedRealm sharedRealm, boolean enforceCheck) {
        d(clazz);
        return a.a(clazz, sharedRealm, enforceCheck);
    }

    @Override
    public String a(Class<? extends s> clazz) {
        d(clazz);
        return a.a(clazz);
    }

    @Override
    public <T extends s> T a(Class<T> clazz, Object baseRealm, o readObject, c columnInfo, boolean update, List<String> excludeFields) {
        d(clazz);
        return a.a(clazz, baseRealm, readObject, columnInfo, update, excludeFields);
    }

    @Override
    public Set<Class<? extends s>> a() {
        return b;
    }

    @Override
    public <E extends s> E a(m realm, E newObject, boolean update, Map<s, io.realm.internal.m> cache) {
        // The check uses the class that Util.a gives for the object's runtime class.
        d(Util.a(newObject.getClass()));
        return a.a(realm, newObject, update, cache);
    }

    @Override
    public boolean b() {
        // With no delegate, this reports true.
        return (a == null) ? true : a.b();
    }

    private void d(Class<? extends s> clazz) {
        if (!b.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
    }
}
