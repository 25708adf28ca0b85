/*
 * Routes each mediator call to whichever held mediator lists the requested model class. The
 * constructor builds one class-to-mediator map from the given mediators. Every per-class call
 * first resolves its mediator through d, which rejects unknown classes. b reports true only when
 * all held mediators report true.
 */
package io.realm.internal.a;

import io.realm.internal.SharedRealm;
import io.realm.internal.Table;
import io.realm.internal.Util;
import io.realm.internal.c;
import io.realm.internal.n;
import io.realm.internal.o;
import io.realm.m;
import io.realm.s;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mediator that composes multiple other mediators into a single unified interface.
 */
public final class CompositeMediator extends n {

    /**
     * Maps each model class to the mediator that handles it.
     */
    private final Map<Class<? extends s>, n> a;


    /**
     * Constructor, which creates the mediator from the given mediators.
     *
     * @param mediators the mediators to hold.
     */
    public CompositeMediator(n... mediators) {
        Map<Class<? extends s>, n> map = new HashMap<Class<? extends s>, n>();
        // If two mediators list the same class, the one later in the arguments wins, because put
        // overwrites the earlier entry.
        for (n mediator : mediators) {
            for (Class<? extends s> clazz : mediator.a()) {
                map.put(clazz, mediator);
            }
        }
        // Wrapping the map makes the key set returned by a() read-only for callers.
        this.a = Collections.unmodifiableMap(map);
    }


    @Override
    public Table a(Class<? extends s> clazz, SharedRealm sharedRealm) {
        // d throws IllegalArgumentException here for a class that no held mediator listed, so the
        // delegate is never reached with an unknown class.
        n mediator = d(clazz);
        return mediator.a(clazz, sharedRealm);
    }

    @Override
    public c a(Class<? extends s> clazz, SharedRealm sharedRealm, boolean enforceCheck) {
        n mediator = d(clazz);
        return mediator.a(clazz, sharedRealm, enforceCheck);
    }

    @Override
    public String a(Class<? extends s> clazz) {
        n mediator = d(clazz);
        return mediator.a(clazz);
    }

    @Override
    public <T extends s> T a(Class<T> clazz, Object baseRealm, o readObject, c columnInfo, boolean update, List<String> excludeFields) {
        n mediator = d(clazz);
        return mediator.a(clazz, baseRealm, readObject, columnInfo, update, excludeFields);
    }

    @Override
    public Set<Class<? extends s>> a() {
        return a.keySet();
    }

    @Override
    public <E extends s> E a(m realm, E newObject, boolean update, Map<s, io.realm.internal.m> cache) {
        // The lookup key is what Util.a returns for the object's runtime class, not getClass()
        // itself, so that result must be a key in the map.
        n mediator = d(Util.a(newObject.getClass()));
        return mediator.a(realm, newObject, update, cache);
    }

    @Override
    public boolean b() {
        // Stops at the first mediator whose b() is false. With no mediators the loop never runs
        // and the result is true.
        for (Map.Entry<Class<? extends s>, n> mediator : a.entrySet()) {
            if (!mediator.getValue().b()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the simple class name in the error message, for example "Dog is not part of the schema
     * for this Realm".
     */
    private n d(Class<? extends s> clazz) {
        n mediator = a.get(clazz);
        if (mediator == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        } else {
            return mediator;
        }
    }
}
