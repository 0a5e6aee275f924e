package com.torvebex.sqlite.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

/**
 * A named value kept for the web page and the app; the key is the row id.
 */
@SQLiteTable(tableName = "storage")
public class Storage {

    /**
     * The key is the primary key, so saving under an existing key replaces its value.
     */
    @SQLiteField(columnName = "storage_key", id = true)
    private String key;

    @SQLiteField(columnName = "storage_value")
    private String value;

    /**
     * The no-argument constructor the Dao uses to build the rows it reads.
     */
    public Storage() {
    }

    public Storage(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
