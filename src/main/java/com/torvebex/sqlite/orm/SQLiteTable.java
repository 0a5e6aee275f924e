package com.torvebex.sqlite.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class that a {@link Dao} stores in the named table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SQLiteTable {

    /**
     * Required, with no default, so every entity class names its table.
     */
    String tableName();

    /**
     * When true the table's columns are created in ascending {@link SQLiteField#pos()} order,
     * otherwise in the order the fields are declared.
     */
    boolean sortColumns() default false;
}
