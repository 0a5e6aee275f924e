/*
 * Holds one row of the doctors table. Each field maps to the column named in its SQLiteField
 * annotation, and doctorHash is marked as the id column. Every field has a plain getter and setter
 * that neither checks nor converts the value. Int fields read 0 and object fields read null until
 * they are set.
 */
package com.ixratec.android.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

import java.util.Date;

//this class is for DB operations
//if it is changing, then the DB table must be changed accordingly
@SQLiteTable(tableName = "doctors")
public class DoctorLocalEntity {

    /**
     * The id column is named doctorID while the field is doctorHash. The table must match the
     * columnName, so renaming the field alone leaves the mapping unchanged.
     */
    @SQLiteField(columnName = "doctorID", id = true)
    private String doctorHash;

    /**
     * This is stored in DoctorStruct_version. Like every int field here, it reads 0 until
     * setStructureVersion is called.
     */
    @SQLiteField(columnName = "DoctorStruct_version")
    private int structureVersion;

    /**
     * The hash and its salt sit in two separate columns, password_hash512 and password_salt. This
     * class only holds the two strings and does no hashing or comparison itself.
     */
    @SQLiteField(columnName = "password_hash512")
    private String passwordSha512;

    @SQLiteField(columnName = "password_salt")
    private String passwordSalt;

    /**
     * The question is kept as text in strQuestion, while the next field keeps the answer only as
     * answerHash.
     */
    @SQLiteField(columnName = "strQuestion")
    private String secretQuestion;

    @SQLiteField(columnName = "answerHash")
    private String answerHash;

    /**
     * hashName and visibleName are distinct columns, strNameForHashGen and strNameVisible, and
     * setting one never updates the other.
     */
    @SQLiteField(columnName = "strNameForHashGen")
    private String hashName;

    @SQLiteField(columnName = "strNameVisible")
    private String visibleName;

    /**
     * Match column names exactly as written, strPreffix here and strAdress below; their spelling
     * differs from the field names prefix and address.
     */
    @SQLiteField(columnName = "strPreffix")
    private String prefix;

    @SQLiteField(columnName = "gender")
    private int gender;

    /**
     * All three Date fields share this datePattern, ordered year, month, day, hour, minute and
     * second with underscores between them.
     */
    @SQLiteField(columnName = "birthDay", datePattern = "yyyy_MM_dd_HH_mm_ss")
    private Date birthday;

    @SQLiteField(columnName = "strAdress")
    private String address;

    @SQLiteField(columnName = "strEmail")
    private String email;

    @SQLiteField(columnName = "strTelNumber")
    private String telNumber;

    @SQLiteField(columnName = "strClinic")
    private String clinic;

    @SQLiteField(columnName = "strDepartment")
    private String department;

    /**
     * recordsDone, mask, random and temp1 are plain ints with no range check, so any value that is
     * set is stored, negatives included.
     */
    @SQLiteField(columnName = "recordsDone")
    private int recordsDone;

    @SQLiteField(columnName = "mask")
    private int mask;

    /**
     * Exposed through getRegistrationDate and setRegistrationDate.
     */
    @SQLiteField(columnName = "dateRegistration", datePattern = "yyyy_MM_dd_HH_mm_ss")
    private Date registrationDate;

    /**
     * Exposed through getLastEditDate and setLastEditDate.
     */
    @SQLiteField(columnName = "dateLastEdit", datePattern = "yyyy_MM_dd_HH_mm_ss")
    private Date lastEditDate;

    @SQLiteField(columnName = "folderName")
    private String folderName;

    @SQLiteField(columnName = "random")
    private int random;

    @SQLiteField(columnName = "temp1")
    private int temp1;

    /**
     * Accessors do not follow field order: folder and password accessors come first, and
     * setBirthday sits after the last-edit pair, so look them up by name.
     */
    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getPasswordSha512() {
        return passwordSha512;
    }

    public void setPasswordSha512(String passwordSha512) {
        this.passwordSha512 = passwordSha512;
    }

    public String getPasswordSalt() {
        return passwordSalt;
    }

    public void setPasswordSalt(String passwordSalt) {
        this.passwordSalt = passwordSalt;
    }

    public String getSecretQuestion() {
        return secretQuestion;
    }

    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }

    public String getAnswerHash() {
        return answerHash;
    }

    public void setAnswerHash(String answerHash) {
        this.answerHash = answerHash;
    }

    public String getDoctorHash() {
        return doctorHash;
    }

    public void setDoctorHash(String doctorHash) {
        this.doctorHash = doctorHash;
    }

    public Date getBirthday() {
        return birthday;
    }

    /**
     * Returns the last-edit date, not the registration date.
     */
    public Date getLastEditDate() {
        return lastEditDate;
    }

    public void setLastEditDate(Date lastEditDate) {
        this.lastEditDate = lastEditDate;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getStructureVersion() {
        return structureVersion;
    }

    public void setStructureVersion(int structureVersion) {
        this.structureVersion = structureVersion;
    }

    public String getHashName() {
        return hashName;
    }

    public void setHashName(String hashName) {
        this.hashName = hashName;
    }

    public String getVisibleName() {
        return visibleName;
    }

    public void setVisibleName(String visibleName) {
        this.visibleName = visibleName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getClinic() {
        return clinic;
    }

    public void setClinic(String clinic) {
        this.clinic = clinic;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public void setTelNumber(String telNumber) {
        this.telNumber = telNumber;
    }

    public int getRecordsDone() {
        return recordsDone;
    }

    public void setRecordsDone(int recordsDone) {
        this.recordsDone = recordsDone;
    }

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public int getTemp1() {
        return temp1;
    }

    public void setTemp1(int temp1) {
        this.temp1 = temp1;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(Date registrationDate) {
        this.registrationDate = registrationDate;
    }

    public int getRandom() {
        return random;
    }

    public void setRandom(int random) {
        this.random = random;
    }
}
