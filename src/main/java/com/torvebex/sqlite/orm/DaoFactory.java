package com.torvebex.sqlite.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out {@link Dao}s over either the application's database (opened lazily on first use and
 * kept open for the life of the process, shared by all threads) or, through
 * {@link #getCustomInstance}, one SQLite file such as a record's .ri file.
 */
public final class DaoFactory {

    private static final String DATABASE_NAME = "torvebex.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * One factory per application context; a process that hosts several applications one after
     * another (tests) gets a database for each.
     */
    private static final Map<Context, DaoFactory> instances = new HashMap<Context, DaoFactory>();

    private final SQLiteOpenHelper helper;
    private final SQLiteDatabase customDatabase;

    private DaoFactory(SQLiteOpenHelper helper, SQLiteDatabase customDatabase) {
        this.helper = helper;
        this.customDatabase = customDatabase;
    }

    public static DaoFactory getInstance(Context context) {
        // Keying on the application context gives every Activity of one application the same
        // factory and so the same database. The given context is used only when it has no
        // application context.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // The map is a plain HashMap, so lookup and insert share one lock; otherwise two threads
        // could each create a helper for the same file.
        synchronized (instances) {
            DaoFactory factory = instances.get(appContext);
            if (factory == null) {
                factory = new DaoFactory(new SQLiteOpenHelper(appContext, DATABASE_NAME, null,
                        DATABASE_VERSION) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        // tables are created by getWriterDao
                    }

                    // Nothing is migrated; a higher DATABASE_VERSION would only be recorded as the
                    // file's new version.
                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }, null);
                instances.put(appContext, factory);
            }
            return factory;
        }
    }

    /**
     * Opens the application's database, creating it when absent.
     */
    public static void initDatabaseAccess(Context context) {
        getInstance(context).database();
    }

    /**
     * Opens (or creates) the given SQLite file; no Context is needed, so it may be null. Each
     * instance must be closed with {@link #closeDatabase()}.
     */
    public static DaoFactory getCustomInstance(Context context, File file, int version)
            throws IOException {
        // Checked before opening, since CREATE_IF_NECESSARY creates the file; an existing file
        // keeps its stored version.
        boolean created = !file.exists();
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if (created) {
                db.setVersion(version);
            }
            return new DaoFactory(null, db);
        } catch (android.database.SQLException e) {
            throw new IOException("Unable to open " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Returns a Dao for the entity class, creating its table first if it does not exist.
     */
    public <T> Dao<T> getWriterDao(Class<T> type) {
        Dao<T> dao = new Dao<T>(this, type);
        // Run on every call, so asking again for a Dao of the same type is harmless.
        dao.createTableIfNotExists();
        return dao;
    }

    public void closeDatabase() throws IOException {
        try {
            if (customDatabase != null) {
                customDatabase.close();
            } else {
                // Closes the database shared by every user of this factory; the factory stays
                // registered, and the next database() call reopens it.
                helper.close();
            }
        } catch (android.database.SQLException e) {
            throw new IOException("Unable to close the database", e);
        }
    }

    SQLiteDatabase database() {
        // getWritableDatabase opens the database on its first call and then keeps returning it.
        return customDatabase != null ? customDatabase : helper.getWritableDatabase();
    }
}
