/*
 * Holds one study as a plain bean that the ORM annotations map onto the studies table: each
 * annotated field names its column, and study_hash_id is marked as the id. Every accessor reads or
 * writes a single field with no checks or conversion, so validation belongs to callers. The status
 * column packs several yes-or-no states into one int as bit flags given by the constants below.
 * Three of the four Date fields name a text pattern in GMT; birthday has a pattern but no time
 * zone.
 */
package com.ixratec.android.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

import java.util.Date;

/**
 * Rows of this class go to the studies table, and each field supplies its own column name in its
 * annotation.
 */
@SQLiteTable(tableName = "studies")
public class Study {

    /**
     * Each status constant is one bit, so they combine with | and are tested with &. Example:
     * LOCAL_SESSION_EXISTENCE_STATUS_CODE | CALCULATION_EXISTENCE_STATUS_CODE is 0x1 | 0x4 = 0x5,
     * and 0x5 & REPORT_EXISTENCE_STATUS_CODE is 0, so that flag reads as unset.
     */
    public static final int LOCAL_SESSION_EXISTENCE_STATUS_CODE = 0x000000001;
    public static final int STUDY_UPLOADED_STATUS_CODE = 0x000000002;
    public static final int CALCULATION_EXISTENCE_STATUS_CODE = 0x000000004;
    public static final int REPORT_EXISTENCE_STATUS_CODE = 0x000000008;
    /**
     * These two flags use bits 0x20 and 0x40. No constant takes 0x10, so a stored bit 0x10 matches
     * none of them.
     */
    public static final int AUDIO_FILE_EXISTENCE_STATUS_CODE = 0x000000020;
    public static final int SIGNAL_FILE_STATUS_CODE = 0x000000040;

    /**
     * Marked id = true, this column is the row identifier. It stays null until setStudyHashId is
     * called, because no constructor sets it.
     */
    @SQLiteField(columnName = "study_hash_id", id = true)
    private String studyHashId;
    @SQLiteField(columnName = "doctor_hash_id")
    private String doctorHashId;
    @SQLiteField(columnName = "patient_hash_id")
    private String patientHashId;
    /**
     * The pattern ends at seconds, so milliseconds in the Date are not part of the stored text,
     * and the annotation ties the text to GMT.
     */
    @SQLiteField(columnName = "begin_time", datePattern = "yyyy_MM_dd_HH_mm_ss", timeZone = "GMT")
    private Date beginTime;
    @SQLiteField(columnName = "sampling_rate")
    private int samplingRate;
    @SQLiteField(columnName = "number_of_samples")
    private long numberOfSamples;
    @SQLiteField(columnName = "units_per_mv")
    private int unitsPerMv;
    @SQLiteField(columnName = "ecg_data_block_size")
    private int ecgDataBlockSize;
    @SQLiteField(columnName = "request_file_name")
    private String requestFileName;
    /**
     * Holds the bitwise OR of the *_STATUS_CODE flags. A value of 0 means no flag is set, and 0 is
     * also the value in a new Study.
     */
    @SQLiteField(columnName = "status")
    private int status;
    // bit flags:
    // 0x000000001 -- file only local,
    // 0x000000002 -- file already uploaded,
    // 0x000000004 -- signal recognized,
    // 0x000000008 -- report generated
    private String recordInfoPath;
    @SQLiteField(columnName = "gender")
    private int gender;
    @SQLiteField(columnName = "link")
    private String link;
    @SQLiteField(columnName = "number_of_leads")
    private int numberOfLeads;
    /**
     * Unlike the other Date columns, this pattern names no timeZone, so the annotation does not
     * tie it to GMT.
     */
    @SQLiteField(columnName = "birthday", datePattern = "yyyy_MM_dd_HH_mm_ss")
    private Date birthday;
    @SQLiteField(columnName = "height")
    private float height;
    @SQLiteField(columnName = "weight")
    private float weight;
    @SQLiteField(columnName = "device_class")
    private String deviceClass;
    @SQLiteField(columnName = "device_number")
    private String deviceNumber;
    @SQLiteField(columnName = "medicines")
    private String medicines;
    @SQLiteField(columnName = "code_icd")
    private String codeICD;
    @SQLiteField(columnName = "duration")
    private long duration;
    @SQLiteField(columnName = "shared")
    private boolean shared;
    @SQLiteField(columnName = "anamnesis")
    private String anamnesis;
    @SQLiteField(columnName = "expired_date", datePattern = "yyyy_MM_dd_HH_mm_ss", timeZone = "GMT")
    private Date expiredDate;
    @SQLiteField(columnName = "sender_id")
    private String senderId;
    @SQLiteField(columnName = "bucket")
    private String bucket;
    /**
     * This is the only date pattern with milliseconds (_SSS), so two updates within the same
     * second still store different text.
     */
    @SQLiteField(columnName = "update_time_GMT", datePattern = "yyyy_MM_dd_HH_mm_ss_SSS", timeZone = "GMT")
    private Date updateTimeGMT;
    @SQLiteField(columnName = "study_prefix")
    private String studyPrefix;
    @SQLiteField(columnName = "comment1")
    private String comment1;
    /**
     * duration is a long but soundDuration is an int, so copying one into the other needs a
     * narrowing cast.
     */
    @SQLiteField(columnName = "sound_duration")
    private int soundDuration;
    @SQLiteField(columnName = "sound_format")
    private String soundFormat;
    @SQLiteField(columnName = "sound_file_name")
    private String soundFileName;
    @SQLiteField(columnName = "sound_file_link")
    private String soundFileLink;
    private String signalFileName;
    @SQLiteField(columnName = "questionnaire")
    private String questionnaire;
    @SQLiteField(columnName = "unit_system")
    private String unitSystem;
    @SQLiteField(columnName = "time_zone_offset")
    private int timeZoneOffset;
    @SQLiteField(columnName = "study_type")
    private int studyType;
    /**
     * The three BeeHashId fields are columns separate from studyHashId, doctorHashId and
     * patientHashId. Setting one field of a pair leaves the other unchanged.
     */
    @SQLiteField(columnName = "study_bee_hash_id")
    private String studyBeeHashId;
    @SQLiteField(columnName = "doctor_bee_hash_id")
    private String doctorBeeHashId;
    @SQLiteField(columnName = "patient_bee_hash_id")
    private String patientBeeHashId;
    @SQLiteField(columnName = "electrodes_position")
    private int electrodesPosition;
    @SQLiteField(columnName = "reportRequest")
    private String reportRequest;
    @SQLiteField(columnName = "leadSelection")
    private String leadSelection;


    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * If the setter was never called, primitive getters such as this one return 0 (or false for
     * isShared). The fields start at Java defaults and have no null to mark them as unset.
     */
    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public long getNumberOfSamples() {
        return numberOfSamples;
    }

    public void setNumberOfSamples(long numberOfSamples) {
        this.numberOfSamples = numberOfSamples;
    }

    public int getUnitsPerMv() {
        return unitsPerMv;
    }

    public void setUnitsPerMv(int unitsPerMv) {
        this.unitsPerMv = unitsPerMv;
    }

    public int getEcgDataBlockSize() {
        return ecgDataBlockSize;
    }

    public void setEcgDataBlockSize(int ecgDataBlockSize) {
        this.ecgDataBlockSize = ecgDataBlockSize;
    }

    public int getNumberOfLeads() {
        return numberOfLeads;
    }

    public void setNumberOfLeads(int numberOfLeads) {
        this.numberOfLeads = numberOfLeads;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getStudyHashId() {
        return studyHashId;
    }

    public String getStudyBeeHashId() {
        return studyBeeHashId;
    }

    public void setStudyBeeHashId(String studyBeeHashId) {
        this.studyBeeHashId = studyBeeHashId;
    }

    public String getPatientHashId() {
        return patientHashId;
    }

    public String getPatientBeeHashId() {
        return patientBeeHashId;
    }

    public void setPatientBeeHashId(String patientBeeHashId) {
        this.patientBeeHashId = patientBeeHashId;
    }

    public String getDoctorBeeHashId() {
        return doctorBeeHashId;
    }

    public void setDoctorBeeHashId(String doctorBeeHashId) {
        this.doctorBeeHashId = doctorBeeHashId;
    }

    public String getDoctorHashId() {
        return doctorHashId;
    }

    public String getComment1() {
        return comment1;
    }

    public String getRequestFileName() {
        return requestFileName;
    }

    /**
     * Returns every flag at once. Check a single flag with a mask, for example (getStatus() &
     * STUDY_UPLOADED_STATUS_CODE) != 0.
     */
    public int getStatus() {
        return status;
    }

    public String getRecordInfoPath() {
        return recordInfoPath;
    }

    public int getGender() {
        return gender;
    }

    /**
     * Returns the stored Date object itself rather than a copy, so changing it through the
     * returned reference also changes this study. The other Date getters and setters share the
     * reference in the same way.
     */
    public Date getBirthday() {
        return birthday;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public float getHeight() {
        return height;
    }

    public float getWeight() {
        return weight;
    }

    public String getAnamnesis() {
        return anamnesis;
    }

    public String getCodeICD() {
        return codeICD;
    }

    public String getMedicines() {
        return medicines;
    }

    public long getDuration() {
        return duration;
    }

    public String getBucket() {
        return bucket;
    }

    public boolean isShared() {
        return shared;
    }

    public String getSenderId() {
        return senderId;
    }

    public Date getExpiredDate() {
        return expiredDate;
    }

    /**
     * Sets the value of the id column. Null or empty input is accepted as is.
     */
    public void setStudyHashId(String studyHashId) {
        this.studyHashId = studyHashId;
    }

    public void setPatientHashId(String patientHashId) {
        this.patientHashId = patientHashId;
    }

    public void setDoctorHashId(String doctorHashId) {
        this.doctorHashId = doctorHashId;
    }

    public void setComment1(String comment1) {
        this.comment1 = comment1;
    }

    public void setRequestFileName(String requestFileName) {
        this.requestFileName = requestFileName;
    }

    /**
     * Replaces all flags at once. To add one flag pass getStatus() | flag, and to clear one pass
     * getStatus() & ~flag; for example, 0x3 & ~STUDY_UPLOADED_STATUS_CODE gives 0x1.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * recordInfoPath is declared under the status flag comment, but it is a separate String field
     * without a column annotation.
     */
    public void setRecordInfoPath(String recordInfoPath) {
        this.recordInfoPath = recordInfoPath;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setAnamnesis(String anamnesis) {
        this.anamnesis = anamnesis;
    }

    public void setCodeICD(String codeICD) {
        this.codeICD = codeICD;
    }

    public void setMedicines(String medicines) {
        this.medicines = medicines;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    public Date getUpdateTimeGMT() {
        return updateTimeGMT;
    }

    public void setUpdateTimeGMT(Date updateTimeGMT) {
        this.updateTimeGMT = updateTimeGMT;
    }

    public String getStudyPrefix() {
        return studyPrefix;
    }

    public void setStudyPrefix(String studyPrefix) {
        this.studyPrefix = studyPrefix;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getSoundDuration() {
        return soundDuration;
    }

    public void setSoundDuration(int soundDuration) {
        this.soundDuration = soundDuration;
    }

    public String getSoundFormat() {
        return soundFormat;
    }

    public void setSoundFormat(String soundFormat) {
        this.soundFormat = soundFormat;
    }

    public String getSoundFileName() {
        return soundFileName;
    }

    public void setSoundFileName(String soundFileName) {
        this.soundFileName = soundFileName;
    }

    public String getSoundFileLink() {
        return soundFileLink;
    }

    public void setSoundFileLink(String soundFileLink) {
        this.soundFileLink = soundFileLink;
    }

    public String getSignalFileName() {
        return signalFileName;
    }

    public void setSignalFileName(String signalFileName) {
        this.signalFileName = signalFileName;
    }

    public String getQuestionnaire() {
        return questionnaire;
    }

    public void setQuestionnaire(String questionnaire) {
        this.questionnaire = questionnaire;
    }

    public String getUnitSystem() {
        return unitSystem;
    }

    public void setUnitSystem(String unitSystem) {
        this.unitSystem = unitSystem;
    }

    public int getStudyType() {
        return studyType;
    }

    public void setStudyType(int studyType) {
        this.studyType = studyType;
    }

    public int getElectrodesPosition() {
        return electrodesPosition;
    }

    public void setElectrodesPosition(int electrodesPosition) {
        this.electrodesPosition = electrodesPosition;
    }

    /**
     * This column and leadSelection use camel-case names, unlike the underscore names elsewhere,
     * so queries against the table must use reportRequest and leadSelection exactly.
     */
    public String getReportRequest() {
        return reportRequest;
    }

    public void setReportRequest(String reportRequest) {
        this.reportRequest = reportRequest;
    }

    public String getLeadSelection() {
        return leadSelection;
    }

    public void setLeadSelection(String leadSelection) {
        this.leadSelection = leadSelection;
    }
}
