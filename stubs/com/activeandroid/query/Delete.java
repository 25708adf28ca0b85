/*
 * Stand-in for ActiveAndroid (an ORM over android.database.sqlite): starts a delete of rows.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
