/*
 * Stand-in for ActiveAndroid (an ORM over android.database.sqlite): opens the database of a Configuration, makes
 * the tables of its models (those of other Model classes on first use) and runs transactions on it, nestable as
 * SQLiteDatabase's are.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    private static volatile SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /**
     * A second call closes the database opened by the first and opens the one of the new configuration.
     */
    public static synchronized void initialize(Configuration configuration) {
        // This stub closes the open database and reopens it for the new configuration, whereas
        // ActiveAndroid itself ignores a repeated initialize until dispose is called.
        dispose();
        TableInfo.addSerializers(configuration.serializers);
        helper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null,
                configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are made by TableInfo with CREATE TABLE IF NOT EXISTS
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // no migration scripts: missing tables and indexes are made as on create
            }
        };
        for (Class<? extends Model> model : configuration.models) {
            TableInfo.get(model);
        }
    }

    public static synchronized void dispose() {
        TableInfo.clear();
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
