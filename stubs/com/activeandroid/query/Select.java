/*
 * Stand-in for ActiveAndroid (an ORM over android.database.sqlite): starts a query of whole rows.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
