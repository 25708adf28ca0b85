/*
 * Keeps three per-thread identity maps from objects to integers, one map for each of three element
 * types. Any two instances compare equal and share one hash code.
 */
package io.realm.a;

import io.realm.q;
import io.realm.s;
import io.realm.v;

import java.util.IdentityHashMap;
import java.util.Map;

public final class a_2 implements b {

    /**
     * Each thread gets its own a_3 the first time it calls get(), so a map is never shared between
     * threads.
     */
    ThreadLocal<a_3<v>> a = new ThreadLocal<a_3<v>>() {
        @Override
        protected a_3<v> initialValue() {
            return new a_3<>();
        }
    };

    ThreadLocal<a_3<q>> b = new ThreadLocal<a_3<q>>() {
        @Override
        protected a_3<q> initialValue() {
            return new a_3<>();
        }
    };

    ThreadLocal<a_3<s>> c = new ThreadLocal<a_3<s>>() {
        @Override
        protected a_3<s> initialValue() {
            return new a_3<>();
        }
    };


    /**
     * Any instance equals any other instance, so hashCode returns a constant to stay consistent
     * with equals.
     */
    public boolean equals(Object other) {
        return other instanceof a_2;
    }

    public int hashCode() {
        return 37;
    }

    private static final class a_3<K> {
        private final Map<K, Integer> a;

        private a_3() {
            // IdentityHashMap matches keys by reference (==), not by equals().
            this.a = new IdentityHashMap();
        }
    }
}
