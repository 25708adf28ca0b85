/*
 * Stand-in for ActiveAndroid (an ORM over android.database.sqlite): the rest of a Select or Delete. Each where()
 * clause is ANDed with the others; its ? values are bound as parameters (through TableInfo.toSql, so a Date goes
 * in as its serializer stores it and a boolean as 1 or 0). orderBy() and limit() are SQL as given.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> table;
    private final boolean delete;
    private final List<String> clauses = new ArrayList<>();
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy;
    private Integer limit;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        clauses.add("(" + clause + ")");
        for (Object arg : args) {
            arguments.add(TableInfo.toSql(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * The rows selected, in new objects; a delete removes its rows and returns an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        TableInfo info = TableInfo.get(table);
        List<T> rows = new ArrayList<>();
        if (delete) {
            // ActiveAndroid returns null for a delete rather than an empty list, and also notifies
            // a ContentResolver of the change.
            db.delete(info.getTableName(), clauses.isEmpty() ? null : whereSql(), args());
            return rows;
        }
        Cursor cursor = db.rawQuery(selectSql(info), args());
        try {
            while (cursor.moveToNext()) {
                rows.add((T) info.load(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The number of rows the select gives, so at most the limit when one is set.
     */
    public int count() {
        Cursor cursor = ActiveAndroid.getDatabase()
                .rawQuery("SELECT COUNT(*) FROM (" + selectSql(TableInfo.get(table)) + ")", args());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String whereSql() {
        return String.join(" AND ", clauses);
    }

    private String selectSql(TableInfo info) {
        return "SELECT * FROM " + info.getTableName()
                + (clauses.isEmpty() ? "" : " WHERE " + whereSql())
                + (orderBy == null ? "" : " ORDER BY " + orderBy)
                + (limit == null ? "" : " LIMIT " + limit);
    }

    private String[] args() {
        String[] args = new String[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = arguments.get(i) == null ? null : arguments.get(i).toString();
        }
        return args;
    }
}
