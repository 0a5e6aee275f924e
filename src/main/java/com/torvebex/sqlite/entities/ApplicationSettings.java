/*
 * Entity mapped to the application_settings table, holding one directory path column keyed by a
 * string id.
 */
package com.torvebex.sqlite.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

@SQLiteTable(tableName = "application_settings")
public class ApplicationSettings {

    /**
     * Default key value: each new object starts with this id, so instances that never call setId
     * share the same key.
     */
    public static final String ID = "id";
    @SQLiteField(columnName = "_id", id = true)
    private String id = ID;

    @SQLiteField(columnName = "ecg_files_directory_path")
    private String ecgFilesDirectoryPath;

    public String getEcgFilesDirectoryPath() {
        return ecgFilesDirectoryPath;
    }

    public void setEcgFilesDirectoryPath(String ecgFilesDirectoryPath) {
        this.ecgFilesDirectoryPath = ecgFilesDirectoryPath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
