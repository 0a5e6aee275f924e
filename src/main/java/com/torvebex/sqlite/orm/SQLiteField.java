package com.torvebex.sqlite.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps an entity field to a column; fields without it are not stored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SQLiteField {

    /**
     * Required, with no default, so every stored field names its own column.
     */
    String columnName();

    /**
     * The primary key column; each entity has exactly one.
     */
    boolean id() default false;

    /**
     * Column position, used only when the table has {@link SQLiteTable#sortColumns()} set.
     */
    int pos() default 0;

    /**
     * For Date fields: the SimpleDateFormat pattern of the stored text. A Date without a pattern
     * is stored as epoch milliseconds.
     */
    String datePattern() default "";

    /**
     * For Date fields with a pattern: the zone the text is written and read in; empty means the
     * default zone.
     */
    String timeZone() default "";
}
