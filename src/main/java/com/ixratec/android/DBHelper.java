/*
 * Wraps the app's SQLite storage in static calls, one call per read or write. Each call takes a
 * DAO from the DaoFactory instance for the context, runs one operation and closes the DAO in
 * finally. Most calls catch SQLException, log it and return a default: null, an empty list or 0.
 * The two delete calls do not catch exceptions. Writes of users and studies first update or clear
 * the shared DBCacher, and the list reads check it before querying. The two overloads taking a
 * File open a separate database file and close it when done. buildInListCriteria builds an IN
 * fragment that can be passed as an expr argument.
 */
package com.ixratec.android;

import android.content.Context;

import com.torvebex.log.AppLogger;
import com.torvebex.sqlite.entities.AudioFiltersParameters;
import com.torvebex.sqlite.entities.Storage;
import com.torvebex.sqlite.entities.UserSettings;
import com.torvebex.sqlite.orm.Dao;
import com.torvebex.sqlite.orm.DaoFactory;
import com.ixratec.android.entities.BeeServiceKeys;
import com.ixratec.android.entities.Study;
import com.ixratec.android.entities.User;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public final class DBHelper {

    /**
     * Shared by every call in this class. It is built with enabled false, so its getters return
     * null and getAllUsers and getStudies always query the database. The save and delete calls
     * still replace or clear its lists.
     */
    private static final DBCacher cacher = new DBCacher(false);

    public static void saveBeeKeys(BeeServiceKeys beeServiceKeys, Context context) {
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<BeeServiceKeys> dao = factory.getWriterDao(BeeServiceKeys.class);
        try {
            // A SQLException here is printed to standard error rather than logged through
            // AppLogger, and the caller gets no sign of the failure.
            dao.insertOrUpdate(beeServiceKeys);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dao.close();
        }
    }


    /**
     * The keys are looked up with the user hash id as the row id. Null is returned when the query
     * throws.
     */
    public static BeeServiceKeys getBeeKeys(String userHashId, Context context) {
        BeeServiceKeys result = null;
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<BeeServiceKeys> dao = factory.getWriterDao(BeeServiceKeys.class);
        try {
            result = dao.selectById(userHashId);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dao.close();
        }
        return result;
    }


    public static List<BeeServiceKeys> getBeeKeys(Context context) {
        // This is an immutable empty list, so on failure the caller gets a list that rejects add.
        List<BeeServiceKeys> result = Collections.emptyList();
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<BeeServiceKeys> dao = factory.getWriterDao(BeeServiceKeys.class);
        try {
            result = dao.selectAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dao.close();
        }
        return result;
    }


    /**
     * This is a lookup by hash id. A failure is logged with that id and null is returned.
     */
    public static User getUser(String hashId, Context context) {
        User result = null;
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<User> dao = factory.getWriterDao(User.class);
        try {
            result = dao.selectById(hashId);
        } catch (SQLException e) {
            AppLogger.e("Unable to load user " + hashId, e);
        } finally {
            dao.close();
        }
        return result;
    }

    public static void deleteUser(String hashId, Context context) {
        // The cacher ignores its argument and drops its whole user list, so null is enough.
        // Because this runs before the delete, the cache is cleared even if deleteById throws.
        cacher.deleteUser(null);
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<User> dao = factory.getWriterDao(User.class);
        try {
            // Nothing is caught here, so whatever deleteById throws reaches the caller after the
            // DAO is closed.
            dao.deleteById(hashId);
        } finally {
            dao.close();
        }
    }

    public static void saveUser(User user, Context context) {
        // The cacher does not add this user. It clears its cached user list, so the next list read
        // goes to the database.
        cacher.saveUser(user);
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<User> dao = factory.getWriterDao(User.class);
        try {
            dao.insertOrUpdate(user);
        } catch (SQLException e) {
            AppLogger.e("Unable to save user " + user.getHashId(), e);
        } finally {
            dao.close();
        }
    }

    public static int getUsersNumber(Context context, String expr) {
        DaoFactory factory = DaoFactory.getInstance(context);
        // Stays 0 when the count fails, so the caller cannot tell a failure from no matching rows.
        int result = 0;
        Dao<User> dao = factory.getWriterDao(User.class);
        try {
            result = dao.count(expr);
        } catch (SQLException e) {
            AppLogger.e("Unable to count the users", e);
        } finally {
            dao.close();
        }
        return result;
    }

    public static List<User> getAllUsers(Context context, String expr, String order,
                                         int offset, int limit) {

        // When the cacher is enabled and holds a non-empty list, that same list object is returned
        // and no query runs.
        if (cacher.getUsers() != null) {
            return cacher.getUsers();
        }

        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<User> dao = factory.getWriterDao(User.class);
        List<User> result = Collections.emptyList();
        try {
            result = dao.selectAll(expr, order, offset, limit);
        } catch (SQLException e) {
            AppLogger.e("Unable to get all users", e);
        } finally {
            dao.close();
        }

        // The result is stored even when it is the empty fallback. The cacher treats an empty list
        // as absent, so the next call queries again.
        cacher.saveUsers(result);
        return result;
    }

    /**
     * Reads from a database file other than the default one, opened through getCustomInstance with
     * version 1. Any exception, including failure to open the file, is logged and an empty list is
     * returned. Unlike the default-factory calls, this one closes the whole database in finally.
     */
    public static List<User> getAllUsers(File storageDb, Context context) {
        DaoFactory factory = null;
        List<User> result = Collections.emptyList();
        try {
            factory = DaoFactory.getCustomInstance(context, storageDb, 1);
            Dao<User> dao = factory.getWriterDao(User.class);
            result = dao.selectAll();
        } catch (Exception e) {
            AppLogger.e("Unable to get all users from " + storageDb.getAbsolutePath(), e);
        } finally {
            if (factory != null) {
                try {
                    factory.closeDatabase();
                } catch (IOException e) {
                    AppLogger.e("Unable to get all users from " + storageDb.getAbsolutePath(), e);
                }
            }
        }
        return result;
    }

    public static void saveUsers(List<User> users, Context context) {
        // The cache takes the caller's list before any row is written.
        cacher.saveUsers(users);
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<User> dao = factory.getWriterDao(User.class);
        try {
            // The first SQLException ends the loop. Users before it stay written and the rest are
            // skipped.
            for (User user : users) {
                dao.insertOrUpdate(user);
            }
        } catch (SQLException e) {
            AppLogger.e("Unable to save user list", e);
        } finally {
            dao.close();
        }
    }


    /**
     * Works like saveUsers above, but against a separate database file that is opened with version
     * 1 and then closed. The cache is not touched.
     */
    public static void saveUsers(List<User> users, File storageDb, Context context) {
        DaoFactory factory = null;
        try {
            factory = DaoFactory.getCustomInstance(context, storageDb, 1);
            Dao<User> dao = factory.getWriterDao(User.class);
            for (User user : users) {
                dao.insertOrUpdate(user);
            }
        } catch (Exception e) {
            AppLogger.e("Unable to save users to " + storageDb.getAbsolutePath(), e);
        } finally {
            if (factory != null) {
                try {
                    factory.closeDatabase();
                } catch (IOException e) {
                    AppLogger.e("Unable to save users to " + storageDb.getAbsolutePath(), e);
                }
            }
        }
    }

    public static void saveStudies(List<Study> studies, Context context) {
        // Works like saveUsers, and the same rule holds: the first failing study stops the loop.
        cacher.saveStudies(studies);
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<Study> dao = factory.getWriterDao(Study.class);
        try {
            for (Study study : studies) {
                dao.insertOrUpdate(study);
            }
        } catch (SQLException e) {
            AppLogger.e("Unable to save study list", e);
        } finally {
            dao.close();
        }
    }

    public static void saveStudy(Study study, Context context) {
        // The cached study list is cleared rather than updated with this study.
        cacher.saveStudy(study);
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<Study> dao = factory.getWriterDao(Study.class);
        try {
            dao.insertOrUpdate(study);
        } catch (SQLException e) {
            AppLogger.e("Unable to save study", e);
        } finally {
            dao.close();
        }
    }


    public static List<Study> getStudies(Context context, String expr) {

        // This is the same cache-first path as getAllUsers. An empty result is stored but will not
        // be served from the cache.
        if (cacher.getStudies() != null) {
            return cacher.getStudies();
        }

        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<Study> dao = factory.getWriterDao(Study.class);
        List<Study> result = Collections.emptyList();
        try {
            result = dao.selectAll(expr, "", 0, 0);
        } catch (SQLException e) {
            AppLogger.e("Unable to get all studies", e);
        } finally {
            dao.close();
        }

        cacher.saveStudies(result);
        return result;
    }

    public static Study getStudy(String studyHashId, Context context) {
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<Study> dao = factory.getWriterDao(Study.class);
        Study result = null;
        try {
            result = dao.selectById(studyHashId);
        } catch (SQLException e) {
            // Only the message is logged here, without the exception, and null is returned.
            AppLogger.e("Unable to get study " + studyHashId);
        } finally {
            dao.close();
        }
        return result;
    }

    /**
     * Settings rows are keyed by the user hash id.
     */
    public static UserSettings getUserSettings(String userHashId, Context context) {
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<UserSettings> dao = factory.getWriterDao(UserSettings.class);
        UserSettings userSettings = null;
        try {
            userSettings = dao.selectById(userHashId);
        } catch (SQLException e) {
            AppLogger.e("Error on reading user settings", e);
        } finally {
            dao.close();
        }
        return userSettings;
    }

    public static void saveUserSettings(UserSettings userSettings, Context context) {
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<UserSettings> dao = factory.getWriterDao(UserSettings.class);
        try {
            dao.insertOrUpdate(userSettings);
        } catch (SQLException e) {
            AppLogger.e("Error on saving user settings", e);
        } finally {
            dao.close();
        }
    }


    /**
     * Filter parameters are keyed by the user hash id, the same way as user settings.
     */
    public static AudioFiltersParameters getAudioFiltersParameters(String userHashId, Context context) {
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<AudioFiltersParameters> dao = factory.getWriterDao(AudioFiltersParameters.class);
        AudioFiltersParameters filters = null;
        try {
            filters = dao.selectById(userHashId);
        } catch (SQLException e) {
            AppLogger.e("Error on reading audio filters parameters", e);
        } finally {
            dao.close();
        }
        return filters;
    }

    public static void saveAudioFiltersParameters(AudioFiltersParameters filters, Context context) {
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<AudioFiltersParameters> dao = factory.getWriterDao(AudioFiltersParameters.class);
        try {
            dao.insertOrUpdate(filters);
        } catch (SQLException e) {
            AppLogger.e("Error on saving audio filters parameters", e);
        } finally {
            dao.close();
        }
    }


    /**
     * Storage rows act as named values that are read, saved and deleted by the same name key.
     */
    public static Storage getStorageValue(String name, Context context) {
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<Storage> dao = factory.getWriterDao(Storage.class);
        Storage storage = null;
        try {
            storage = dao.selectById(name);
        } catch (SQLException e) {
            AppLogger.e("Error on reading storage value", e);
        } finally {
            dao.close();
        }
        return storage;
    }

    public static void saveStorageValue(Storage storage, Context context) {
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<Storage> dao = factory.getWriterDao(Storage.class);
        try {
            dao.insertOrUpdate(storage);
        } catch (SQLException e) {
            AppLogger.e("Error on saving storage value", e);
        } finally {
            dao.close();
        }
    }

    public static void deleteStorageValue(String name, Context context) {
        DaoFactory factory = DaoFactory.getInstance(context);
        Dao<Storage> dao = factory.getWriterDao(Storage.class);
        try {
            // No catch here, as in deleteUser: an exception from deleteById passes to the caller.
            dao.deleteById(name);
        } finally {
            dao.close();
        }
    }

    /**
     * Method used for compilation SQL criteria with IN expression and filter
     * @param filterKey column name for filtration
     * @param filterValues values list for IN expression
     * @return SQL IN criteria
     */
    public static String buildInListCriteria(String filterKey, List<String> filterValues) {
        StringBuilder builder = new StringBuilder("");
        // Example: key status with values a and b'c gives `status` IN ('a','b''c',) and, after the
        // comma is removed, `status` IN ('a','b''c'). A null value is appended as the text null
        // inside quotes.
        builder.append("`").append(filterKey).append("` IN (");
        for (String value : filterValues) {
            // quotes are doubled so a value cannot leave its SQL literal
            builder.append("'").append(value == null ? null : value.replace("'", "''")).append("',");
        }
        // Removes the trailing comma. An empty list keeps the "(" and gives "`key` IN ()", which
        // SQLite reads as matching no row.
        if (!filterValues.isEmpty()) {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(")");
        return builder.toString();
    }


    /**
     * The class has only static members, so it is never instantiated.
     */
    private DBHelper() {
    }
}
