/*
 * Static helpers that, for an entity class, fetch the writer Dao from the context's DaoFactory and
 * drop, create or reset that class's table.
 */
package com.torvebex.sqlite;

import android.content.Context;

import com.torvebex.sqlite.orm.Dao;
import com.torvebex.sqlite.orm.DaoFactory;

public final class SQLiteTableUtils {
    private SQLiteTableUtils() {
    }


    public static <T> void dropTable(Class<T> type, Context context) {
        Dao<T> dao = DaoFactory.getInstance(context).getWriterDao(type);
        dao.dropTable();
    }

    public static <T> void createTable(Class<T> type, Context context) {
        Dao<T> dao = DaoFactory.getInstance(context).getWriterDao(type);
        dao.createTableIfNotExists();
    }

    public static <T> void clearTable(Class<T> type, Context context) {
        // Dropping runs before creating, so the table is rebuilt empty.
        dropTable(type, context);
        createTable(type, context);
    }
}
