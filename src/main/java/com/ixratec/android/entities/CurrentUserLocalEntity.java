package com.ixratec.android.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

/**
 * Single-row table of the current local user: every instance keys itself with the id "current".
 */
@SQLiteTable(tableName = "current_user")
public class CurrentUserLocalEntity {

    /**
     * Every instance starts with this same key, so each save addresses the one row.
     */
    @SQLiteField(columnName = "_id", id = true)
    private String id = "current";
}
