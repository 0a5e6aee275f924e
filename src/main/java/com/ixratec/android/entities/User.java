/*
 * Maps a person to one row of the users table through the SQLite ORM annotations. Every private
 * field is one column, and every getter and setter just reads or assigns its field, with no
 * checks, derived values or copies. The primary key is hash_id; bee_hash_id and doc_hash_id are
 * plain text columns that are not part of the key. All three Date columns share one 23-character
 * GMT pattern, and the int, float and boolean columns cannot be null and start at 0 or false.
 */
package com.ixratec.android.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

import java.util.Date;

/**
 * A doctor or a patient (animal patients included), stored in the "users" table of the app
 * database and in a doctor's patient backup file. hashId is the local id; beeHashId is the id on
 * the server.
 */
@SQLiteTable(tableName = "users")
public class User {

    /**
     * The only id = true column, so it alone identifies a row; the server-side id in bee_hash_id
     * plays no part in the key.
     */
    @SQLiteField(columnName = "hash_id", id = true)
    private String hashId;

    @SQLiteField(columnName = "bee_hash_id")
    private String beeHashId;

    /**
     * Free text; this class neither checks nor restricts its values.
     */
    @SQLiteField(columnName = "user_type")
    private String userType;

    /**
     * Kept alongside the three name parts below, and no setter derives one from the others, so
     * each must be set on its own.
     */
    @SQLiteField(columnName = "name")
    private String name;

    @SQLiteField(columnName = "first_name")
    private String firstName;

    @SQLiteField(columnName = "middle_name")
    private String middleName;

    @SQLiteField(columnName = "last_name")
    private String lastName;

    /**
     * The pattern yyyy_MM_dd_HH_mm_ss_SSS is 23 characters (17 digits and 6 underscores). With
     * GMT, the stored text is the same whatever the device's time zone.
     */
    @SQLiteField(columnName = "birth_date", datePattern = "yyyy_MM_dd_HH_mm_ss_SSS", timeZone = "GMT")
    private Date birthDate;

    /**
     * Separate from birthDate and not computed from it, so a caller that keeps both in step must
     * set both.
     */
    @SQLiteField(columnName = "birth_year")
    private int birthYear;

    /**
     * Primitive int, so an unset value is stored as 0. Nothing in this class gives its numbers a
     * meaning.
     */
    @SQLiteField(columnName = "gender")
    private int gender;

    /**
     * No unit is fixed here, and an unset height or weight is 0.0.
     */
    @SQLiteField(columnName = "height")
    private float height;

    @SQLiteField(columnName = "weight")
    private float weight;

    @SQLiteField(columnName = "anamnesis")
    private String anamnesis;

    @SQLiteField(columnName = "code_icd")
    private String codeICD;

    @SQLiteField(columnName = "email")
    private String email;

    @SQLiteField(columnName = "phone")
    private String phone;

    @SQLiteField(columnName = "address1")
    private String address1;

    @SQLiteField(columnName = "address2")
    private String address2;

    @SQLiteField(columnName = "city")
    private String city;

    @SQLiteField(columnName = "region")
    private String region;

    @SQLiteField(columnName = "country")
    private String country;

    @SQLiteField(columnName = "zip_code")
    private String zipCode;

    /**
     * The animal columns share a row with the human ones, so one User row can hold either kind of
     * patient. Fields that do not apply are simply left unset, as null or 0.
     */
    @SQLiteField(columnName = "animal_owner")
    private String animalOwner;

    @SQLiteField(columnName = "animal_breed")
    private String animalBreed;

    @SQLiteField(columnName = "animal_type")
    private int animalType;

    /**
     * Stored as int rather than boolean, so any number is kept exactly as given.
     */
    @SQLiteField(columnName = "animal_castrated")
    private int animalCastrated;

    /**
     * patient_id, patient_email and patient_phone are separate from id, email and phone, and
     * nothing here copies one set into the other.
     */
    @SQLiteField(columnName = "patient_id")
    private String patientId;

    @SQLiteField(columnName = "patient_email")
    private String patientEmail;

    @SQLiteField(columnName = "patient_phone")
    private String patientPhone;

    @SQLiteField(columnName = "last_questionnaire")
    private String lastQuestionnaire;

    @SQLiteField(columnName = "questionnaire_template")
    private String questionnaireTemplate;

    /**
     * The boolean flags start false, so a fresh User has the forced questionnaire, standalone
     * questionnaire and printing flags all off until they are set.
     */
    @SQLiteField(columnName = "forced_questionnaire")
    private boolean forcedQuestionnaire;

    @SQLiteField(columnName = "can_questionnaire_be_standalone")
    private boolean canQuestionnaireBeStandalone;

    /**
     * The locale, unit system, date format, zoom and amplitude are all kept as free text, with no
     * parsing or validation in this class.
     */
    @SQLiteField(columnName = "locale")
    private String locale;

    @SQLiteField(columnName = "unit_system")
    private String unitSystem;

    @SQLiteField(columnName = "date_format")
    private String dateFormat;

    @SQLiteField(columnName = "default_zoom")
    private String defaultZoom;

    @SQLiteField(columnName = "default_amplitude")
    private String defaultAmplitude;

    @SQLiteField(columnName = "print_allowed")
    private boolean printAllowed;

    /**
     * Kept as a String, so leading zeros survive: "0042" stays four characters, where an int would
     * become 42.
     */
    @SQLiteField(columnName = "card4_digits")
    private String card4Digits;

    @SQLiteField(columnName = "doc_hash_id")
    private String docHashId;

    /**
     * A plain column named id, distinct from the key column hash_id.
     */
    @SQLiteField(columnName = "id")
    private String id;

    /**
     * Opaque text; this class neither encrypts nor decrypts it.
     */
    @SQLiteField(columnName = "encrypted_data")
    private String encryptedData;

    /**
     * Both checksum and api_checksum are stored as given; nothing here computes or compares them.
     */
    @SQLiteField(columnName = "checksum")
    private String checksum;

    @SQLiteField(columnName = "api_checksum")
    private String apiChecksum;

    /**
     * A single text column; any structure inside it is not parsed here.
     */
    @SQLiteField(columnName = "report_requests")
    private String reportRequests;

    /**
     * Uses the same 23-character GMT pattern as birth_date.
     */
    @SQLiteField(columnName = "update_time_GMT", datePattern = "yyyy_MM_dd_HH_mm_ss_SSS", timeZone = "GMT")
    private Date updateTimeGMT;

    /**
     * Stored as GMT text that sorts in time order, for "last_created_record_time DESC".
     */
    @SQLiteField(columnName = "last_created_record_time", datePattern = "yyyy_MM_dd_HH_mm_ss_SSS", timeZone = "GMT")
    private Date lastCreatedRecordTime;

    /**
     * Paired with last_created_record_time, but each is set on its own, so keeping both on the
     * same record is up to the caller.
     */
    @SQLiteField(columnName = "last_created_record_hash_id")
    private String lastCreatedRecordHashId;

    public String getHashId() {
        return hashId;
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }

    public String getBeeHashId() {
        return beeHashId;
    }

    public void setBeeHashId(String beeHashId) {
        this.beeHashId = beeHashId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Returns the stored Date itself, so changing it also changes this entity.
     */
    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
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

    public String getAnamnesis() {
        return anamnesis;
    }

    public void setAnamnesis(String anamnesis) {
        this.anamnesis = anamnesis;
    }

    public String getCodeICD() {
        return codeICD;
    }

    public void setCodeICD(String codeICD) {
        this.codeICD = codeICD;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getAnimalOwner() {
        return animalOwner;
    }

    public void setAnimalOwner(String animalOwner) {
        this.animalOwner = animalOwner;
    }

    public String getAnimalBreed() {
        return animalBreed;
    }

    public void setAnimalBreed(String animalBreed) {
        this.animalBreed = animalBreed;
    }

    public int getAnimalType() {
        return animalType;
    }

    public void setAnimalType(int animalType) {
        this.animalType = animalType;
    }

    public int getAnimalCastrated() {
        return animalCastrated;
    }

    public void setAnimalCastrated(int animalCastrated) {
        this.animalCastrated = animalCastrated;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientEmail() {
        return patientEmail;
    }

    public void setPatientEmail(String patientEmail) {
        this.patientEmail = patientEmail;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public void setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
    }

    public String getLastQuestionnaire() {
        return lastQuestionnaire;
    }

    public void setLastQuestionnaire(String lastQuestionnaire) {
        this.lastQuestionnaire = lastQuestionnaire;
    }

    public String getQuestionnaireTemplate() {
        return questionnaireTemplate;
    }

    public void setQuestionnaireTemplate(String questionnaireTemplate) {
        this.questionnaireTemplate = questionnaireTemplate;
    }

    public boolean isForcedQuestionnaire() {
        return forcedQuestionnaire;
    }

    public void setForcedQuestionnaire(boolean forcedQuestionnaire) {
        this.forcedQuestionnaire = forcedQuestionnaire;
    }

    public boolean isCanQuestionnaireBeStandalone() {
        return canQuestionnaireBeStandalone;
    }

    public void setCanQuestionnaireBeStandalone(boolean canQuestionnaireBeStandalone) {
        this.canQuestionnaireBeStandalone = canQuestionnaireBeStandalone;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getUnitSystem() {
        return unitSystem;
    }

    public void setUnitSystem(String unitSystem) {
        this.unitSystem = unitSystem;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDefaultZoom() {
        return defaultZoom;
    }

    public void setDefaultZoom(String defaultZoom) {
        this.defaultZoom = defaultZoom;
    }

    public String getDefaultAmplitude() {
        return defaultAmplitude;
    }

    public void setDefaultAmplitude(String defaultAmplitude) {
        this.defaultAmplitude = defaultAmplitude;
    }

    public boolean isPrintAllowed() {
        return printAllowed;
    }

    public void setPrintAllowed(boolean printAllowed) {
        this.printAllowed = printAllowed;
    }

    public String getCard4Digits() {
        return card4Digits;
    }

    public void setCard4Digits(String card4Digits) {
        this.card4Digits = card4Digits;
    }

    public String getDocHashId() {
        return docHashId;
    }

    public void setDocHashId(String docHashId) {
        this.docHashId = docHashId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getApiChecksum() {
        return apiChecksum;
    }

    public void setApiChecksum(String apiChecksum) {
        this.apiChecksum = apiChecksum;
    }

    public String getReportRequests() {
        return reportRequests;
    }

    public void setReportRequests(String reportRequests) {
        this.reportRequests = reportRequests;
    }

    public Date getUpdateTimeGMT() {
        return updateTimeGMT;
    }

    public void setUpdateTimeGMT(Date updateTimeGMT) {
        this.updateTimeGMT = updateTimeGMT;
    }

    public Date getLastCreatedRecordTime() {
        return lastCreatedRecordTime;
    }

    /**
     * Keeps the given Date reference; no copy is made.
     */
    public void setLastCreatedRecordTime(Date lastCreatedRecordTime) {
        this.lastCreatedRecordTime = lastCreatedRecordTime;
    }

    public String getLastCreatedRecordHashId() {
        return lastCreatedRecordHashId;
    }

    public void setLastCreatedRecordHashId(String lastCreatedRecordHashId) {
        this.lastCreatedRecordHashId = lastCreatedRecordHashId;
    }
}
