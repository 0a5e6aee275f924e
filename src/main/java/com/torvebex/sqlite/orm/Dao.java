/*
 * The constructor reads the annotations once into fields and idField. Writes go through putValue,
 * and reads go query, then toEntity, then readValue, while createTableIfNotExists derives the
 * column types through sqlType, so these three must agree on every field type. The table must
 * exist before any other call; getWriterDao creates it. Android SQL errors are rethrown as
 * java.sql.SQLException, except in deleteById, dropTable and createTableIfNotExists, which let
 * them pass unchanged.
 */
package com.torvebex.sqlite.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the rows of one {@link SQLiteTable} entity class in the database of the
 * {@link DaoFactory} that made it. Fields are mapped by their {@link SQLiteField} annotations and
 * set directly; columns are read by name. Values are bound as parameters; only the expr and order
 * texts the callers pass are raw SQL.
 */
public class Dao<T> {

    private final DaoFactory factory;
    private final Class<T> type;
    private final String tableName;
    private final List<Field> fields = new ArrayList<Field>();
    /**
     * Needs exactly one id field: with none it stays null and the id-based methods fail, and with
     * several the last one seen wins.
     */
    private Field idField;

    Dao(DaoFactory factory, Class<T> type) {
        this.factory = factory;
        this.type = type;
        SQLiteTable table = type.getAnnotation(SQLiteTable.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @SQLiteTable");
        }
        tableName = table.tableName();
        // getDeclaredFields returns only this class's own fields, so annotated fields of a
        // superclass are not mapped.
        for (Field field : type.getDeclaredFields()) {
            SQLiteField column = field.getAnnotation(SQLiteField.class);
            if (column == null) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
            if (column.id()) {
                idField = field;
            }
        }
        // List.sort is stable, so fields with equal pos keep their reflective order. This order
        // decides the column order in CREATE TABLE.
        if (table.sortColumns()) {
            fields.sort(Comparator.comparingInt(f -> f.getAnnotation(SQLiteField.class).pos()));
        }
    }

    /**
     * Inserts the row, or replaces the row with the same id. A null id is refused.
     */
    public void insertOrUpdate(T entity) throws SQLException {
        ContentValues values = new ContentValues();
        for (Field field : fields) {
            // Null fields are put as NULL too, so a replace overwrites every column of the old
            // row.
            putValue(values, field, get(field, entity));
        }
        // CONFLICT_REPLACE deletes the row that has the same id and inserts this one in its place.
        if (get(idField, entity) == null) {
            throw new SQLException("Row of " + tableName + " has no id");
        }
        try {
            factory.database().insertWithOnConflict(tableName, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (android.database.SQLException e) {
            throw new SQLException("Unable to save a row of " + tableName, e);
        }
    }

    /**
     * Returns the row whose id column equals id, or null when there is none.
     */
    public T selectById(Object id) throws SQLException {
        if (id == null) {
            return null;
        }
        List<T> rows = query(idColumn() + " = ?", new String[]{id.toString()}, null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<T> selectAll() throws SQLException {
        return query(null, null, null, null);
    }

    /**
     * @param expr   WHERE body without the keyword, "" for all rows
     * @param order  ORDER BY body without the keywords, "" for the table's order
     * @param offset rows to skip, used when limit is above 0
     * @param limit  maximum number of rows; 0 for all
     */
    public List<T> selectAll(String expr, String order, int offset, int limit) throws SQLException {
        // Uses SQLite's "LIMIT offset,count" form: offset 20 with limit 10 gives "20,10", rows 21
        // to 30. With limit 0 the offset is ignored.
        String limitClause = limit > 0 ? offset + "," + limit : null;
        return query(emptyToNull(expr), null, emptyToNull(order), limitClause);
    }

    /**
     * Number of rows matching expr ("" or null for all rows).
     */
    public int count(String expr) throws SQLException {
        try {
            // queryNumEntries returns a long, which is narrowed to int here.
            return (int) DatabaseUtils.queryNumEntries(factory.database(), tableName, emptyToNull(expr));
        } catch (android.database.SQLException e) {
            throw new SQLException("Unable to count the rows of " + tableName, e);
        }
    }

    public void delete(T entity) throws SQLException {
        try {
            // deleteById uses String.valueOf, so a null id becomes the text "null". The Android
            // exception is wrapped only on this path.
            deleteById(get(idField, entity));
        } catch (android.database.SQLException e) {
            throw new SQLException("Unable to delete a row of " + tableName, e);
        }
    }

    public void deleteById(Object id) {
        factory.database().delete(tableName, idColumn() + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every row.
     */
    public void clearTable() throws SQLException {
        try {
            factory.database().delete(tableName, null, null);
        } catch (android.database.SQLException e) {
            throw new SQLException("Unable to clear " + tableName, e);
        }
    }

    public void dropTable() {
        factory.database().execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    public void createTableIfNotExists() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName).append(" (");
        for (Field field : fields) {
            // The comma is decided by comparing references against the first field, so the first
            // column gets no comma before it.
            if (field != fields.get(0)) {
                sql.append(", ");
            }
            // IF NOT EXISTS leaves an existing table unchanged, so a field added later has no
            // column. toEntity skips such a field, but insertOrUpdate fails on it.
            sql.append(columnOf(field).columnName()).append(' ').append(sqlType(field));
            if (field == idField) {
                sql.append(" PRIMARY KEY");
            }
        }
        factory.database().execSQL(sql.append(')').toString());
    }

    /**
     * Does nothing: the database belongs to the factory and stays open for the other Daos and
     * threads that use it; a custom database is closed by {@link DaoFactory#closeDatabase()}.
     */
    public void close() {
    }

    private List<T> query(String selection, String[] args, String order, String limit)
            throws SQLException {
        List<T> result = new ArrayList<T>();
        try {
            // A null projection selects every column.
            Cursor cursor = factory.database().query(tableName, null, selection, args,
                    null, null, order, limit);
            try {
                while (cursor.moveToNext()) {
                    result.add(toEntity(cursor));
                }
            } finally {
                // The cursor is closed even when toEntity throws partway through.
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            throw new SQLException("Unable to read " + tableName, e);
        }
        return result;
    }

    private T toEntity(Cursor cursor) throws SQLException {
        T entity;
        try {
            // Requires a no-argument constructor. Its field initializers run, so unmapped fields,
            // and mapped fields whose column is absent, keep their initial values.
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            entity = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Unable to create " + type.getName(), e);
        }
        for (Field field : fields) {
            int index = cursor.getColumnIndex(columnOf(field).columnName());
            if (index < 0) {
                continue;
            }
            try {
                field.set(entity, readValue(cursor, index, field));
            } catch (IllegalAccessException e) {
                throw new SQLException("Unable to set " + field.getName(), e);
            }
        }
        return entity;
    }

    private static Object readValue(Cursor cursor, int index, Field field) throws SQLException {
        Class<?> t = field.getType();
        if (cursor.isNull(index)) {
            // A NULL column gives false, 0, 0L or 0f for the primitive types and null for the
            // others.
            return t == boolean.class ? (Object) false : t == int.class ? (Object) 0
                    : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : null;
        }
        if (t == String.class) {
            return cursor.getString(index);
        } else if (t == int.class) {
            return cursor.getInt(index);
        } else if (t == long.class) {
            return cursor.getLong(index);
        } else if (t == float.class) {
            return cursor.getFloat(index);
        } else if (t == boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (t == byte[].class) {
            return cursor.getBlob(index);
        } else if (t == Date.class) {
            SQLiteField column = columnOf(field);
            // Mirrors putValue and sqlType: a Date without a pattern is epoch milliseconds in an
            // INTEGER column, and with a pattern it is TEXT parsed by that pattern.
            if (column.datePattern().isEmpty()) {
                return new Date(cursor.getLong(index));
            }
            try {
                return dateFormat(column).parse(cursor.getString(index));
            } catch (ParseException e) {
                throw new SQLException("Bad date in " + column.columnName(), e);
            }
        }
        // The field type must be exactly one of those listed; a double or boxed Integer field
        // throws here.
        throw new IllegalArgumentException("Unsupported type of " + field);
    }

    private static void putValue(ContentValues values, Field field, Object value) {
        String column = columnOf(field).columnName();
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0, which readValue turns back into true for any non-zero
            // value.
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Date) {
            SQLiteField annotation = columnOf(field);
            if (annotation.datePattern().isEmpty()) {
                values.put(column, ((Date) value).getTime());
            } else {
                values.put(column, dateFormat(annotation).format((Date) value));
            }
        } else {
            throw new IllegalArgumentException("Unsupported type of " + field);
        }
    }

    private static String sqlType(Field field) {
        Class<?> t = field.getType();
        if (t == int.class || t == long.class || t == boolean.class
                || (t == Date.class && columnOf(field).datePattern().isEmpty())) {
            // Strings, Dates with a pattern, and any type not listed fall through to TEXT.
            return "INTEGER";
        } else if (t == float.class) {
            return "REAL";
        } else if (t == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    private static SimpleDateFormat dateFormat(SQLiteField column) {
        // Locale.US keeps digits and month names the same whatever the device locale is. A new
        // instance per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(column.datePattern(), Locale.US);
        if (!column.timeZone().isEmpty()) {
            // TimeZone.getTimeZone gives GMT for a zone id it does not recognise.
            format.setTimeZone(TimeZone.getTimeZone(column.timeZone()));
        }
        return format;
    }

    private static SQLiteField columnOf(Field field) {
        return field.getAnnotation(SQLiteField.class);
    }

    private String idColumn() {
        return columnOf(idField).columnName();
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            // The constructor has already made every mapped field accessible, so this is not
            // expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String emptyToNull(String s) {
        // null and "" both mean that no clause is added.
        return s == null || s.isEmpty() ? null : s;
    }
}
