/*
 * Stand-in for ActiveAndroid (an ORM over android.database.sqlite): a row of the table named by the subclass's
 * @Table. save() inserts the object (its new "Id" kept in the object) or, once it has an Id, updates that row.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    Long mId;

    public Model() {
    }

    /**
     * Returns the row's Id; -1 when the insert failed (a NOT NULL column left null, for instance).
     */
    public Long save() {
        // Nothing is notified to a ContentResolver here, unlike ActiveAndroid's save() and
        // delete().
        TableInfo table = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (mId == null) {
            mId = db.insert(table.getTableName(), TableInfo.ID, table.toValues(this));
        } else {
            db.update(table.getTableName(), table.toValues(this), TableInfo.ID + " = ?",
                    new String[]{mId.toString()});
        }
        return mId;
    }

    public void delete() {
        ActiveAndroid.getDatabase().delete(TableInfo.get(getClass()).getTableName(), TableInfo.ID + " = ?",
                new String[]{String.valueOf(mId)});
    }
}
