/*
 * Holds one patient row for the SQLite ORM. Its six annotated fields become columns, and each
 * accessor only reads or assigns its field. The two dates have setters but no getters in this
 * class.
 */
package com.ixratec.android.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

import java.util.Date;

/**
 * A patient as a record file describes it, keyed by the patient hash.
 */
@SQLiteTable(tableName = "patients")
public class PatientsLocalEntity {

    /**
     * Primary key, so this hash alone identifies a row.
     */
    @SQLiteField(columnName = "hash", id = true)
    private String hash;

    /**
     * Primitive, so an instance that was never set reads 0 rather than null. The same holds for
     * height and weight.
     */
    @SQLiteField(columnName = "gender")
    private int gender;

    @SQLiteField(columnName = "height")
    private float height;

    @SQLiteField(columnName = "weight")
    private float weight;

    /**
     * A 19-character pattern (14 digits and 5 underscores) with no milliseconds. Unlike the dates
     * in User, it has no timeZone attribute; visible_birthday uses the same pattern.
     */
    @SQLiteField(columnName = "birthday", datePattern = "yyyy_MM_dd_HH_mm_ss")
    private Date birthday;

    @SQLiteField(columnName = "visible_birthday", datePattern = "yyyy_MM_dd_HH_mm_ss")
    private Date visibleBirthday;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * Stores the caller's Date reference, not a copy.
     */
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setVisibleBirthday(Date visibleBirthday) {
        this.visibleBirthday = visibleBirthday;
    }
}
