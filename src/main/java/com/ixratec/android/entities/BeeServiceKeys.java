/*
 * Maps one table row per user through the SQLite ORM annotations. Each private field is one
 * column, and the getters and setters only read and assign their field, with no checks and no
 * copies.
 */
package com.ixratec.android.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

import java.util.Date;

/**
 * The signed-in user's access keys for the Ixratec service, one row keyed by the user's hash id.
 */
@SQLiteTable(tableName = "bee_service_keys")
public class BeeServiceKeys {

    /**
     * Marked id = true, so user_id is the row's key, and two instances with the same userId
     * describe the same row.
     */
    @SQLiteField(columnName = "user_id", id = true)
    private String userId;

    @SQLiteField(columnName = "access_key")
    private String accessKey;

    @SQLiteField(columnName = "secret_key")
    private String secretKey;

    @SQLiteField(columnName = "application_key")
    private String applicationKey;

    /**
     * The pattern gives every part a fixed width, 23 characters in all (17 digits and 6
     * underscores). With GMT, the stored text does not depend on the device's time zone.
     */
    @SQLiteField(columnName = "expires", datePattern = "yyyy_MM_dd_HH_mm_ss_SSS", timeZone = "GMT")
    private Date expires;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public Date getExpires() {
        return expires;
    }

    /**
     * Keeps the caller's Date object itself, so changing that object later also changes this
     * entity.
     */
    public void setExpires(Date expires) {
        this.expires = expires;
    }
}
