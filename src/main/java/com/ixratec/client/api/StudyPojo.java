/*
 * Holds every property of one study as plain private fields, each read and written only through
 * its own getter and setter. No method computes, checks or links one field to another. Reference
 * fields start null and numeric fields start at 0, so an unset number reads the same as a real 0.
 * The two Date fields are mutable and are passed in and out by reference.
 */
package com.ixratec.client.api;

import java.util.Date;

/**
 * A study as the service sends and stores it. The local* ids are the app's own, the other hash ids
 * the service's; the files lie in awsS3bucketName under keys starting with studyPrefix.
 */
public class StudyPojo {
    private String localStudyHashId;
    private String localPatientHashId;
    private String localCreatorHashId;
    /**
     * Each hash id, local or service, is an independent string. Setting one never fills or clears
     * any other.
     */
    private String studyHashId;
    private String patientHashId;
    private String creatorHashId;
    private String awsS3bucketName;
    private String studyPrefix;
    private String externalLink;
    /**
     * java.util.Date holds only an instant, with no time zone, so the zone the study started in is
     * kept separately in startTimeZoneOffset.
     */
    private Date startTime;
    private String deviceClass;
    private String deviceNumber;
    /**
     * An int with no unit stated or enforced here. Like the other int counts, it accepts negative
     * values.
     */
    private int duration;
    private int samplingRate;
    /**
     * The only long count, so it can hold values above Integer.MAX_VALUE (2,147,483,647) that
     * would overflow the int fields beside it.
     */
    private long numberOfSamples;
    private int numberOfLeads;
    private int unitsPerMv;
    /**
     * Stored separately from startTime. Nothing here applies it to that Date or checks its range.
     */
    private int startTimeZoneOffset;
    private int electrodesPosition;
    private int age;
    /**
     * Floats default to 0.0f, so a missing height or weight cannot be told apart from a zero one.
     */
    private float height;
    private float weight;
    /**
     * A numeric code with no enum or range check. The values it may take are not defined in this
     * class.
     */
    private int gender;
    private String anamnesis;
    private String codeICD;
    /**
     * status and studyType are bare int codes. Any int, including 0 or a negative, is stored as
     * given.
     */
    private int status;
    /**
     * Kept as a Date like startTime. It also shares its name with the default sortBy of
     * ListStudiesRequest.
     */
    private Date updateTimeGMT;
    private int studyType;
    /**
     * A plain string. No structure is parsed or checked here.
     */
    private String reportRequest;
    /**
     * soundDuration stays 0 unless set, like the other ints, whatever the sound string fields
     * hold.
     */
    private int soundDuration;
    private String soundFormat;
    /**
     * File name and link are separate strings. Setting one never derives or updates the other.
     */
    private String soundFileName;
    private String soundFileLink;
    /**
     * Stored as one opaque string, and nothing here parses it.
     */
    private String questionnaire;
    private String unitSystem;

    public String getLocalStudyHashId() {
        return localStudyHashId;
    }

    public void setLocalStudyHashId(String localStudyHashId) {
        this.localStudyHashId = localStudyHashId;
    }

    public String getLocalPatientHashId() {
        return localPatientHashId;
    }

    public void setLocalPatientHashId(String localPatientHashId) {
        this.localPatientHashId = localPatientHashId;
    }

    public String getLocalCreatorHashId() {
        return localCreatorHashId;
    }

    public void setLocalCreatorHashId(String localCreatorHashId) {
        this.localCreatorHashId = localCreatorHashId;
    }

    public String getStudyHashId() {
        return studyHashId;
    }

    public void setStudyHashId(String studyHashId) {
        this.studyHashId = studyHashId;
    }

    public String getPatientHashId() {
        return patientHashId;
    }

    public void setPatientHashId(String patientHashId) {
        this.patientHashId = patientHashId;
    }

    public String getCreatorHashId() {
        return creatorHashId;
    }

    public void setCreatorHashId(String creatorHashId) {
        this.creatorHashId = creatorHashId;
    }

    public String getAwsS3bucketName() {
        return awsS3bucketName;
    }

    public void setAwsS3bucketName(String awsS3bucketName) {
        this.awsS3bucketName = awsS3bucketName;
    }

    public String getStudyPrefix() {
        return studyPrefix;
    }

    public void setStudyPrefix(String studyPrefix) {
        this.studyPrefix = studyPrefix;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    /**
     * Returns the stored Date itself, so calling setTime on the result changes this study.
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that Date show through here.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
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

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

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

    public int getNumberOfLeads() {
        return numberOfLeads;
    }

    public void setNumberOfLeads(int numberOfLeads) {
        this.numberOfLeads = numberOfLeads;
    }

    public int getUnitsPerMv() {
        return unitsPerMv;
    }

    public void setUnitsPerMv(int unitsPerMv) {
        this.unitsPerMv = unitsPerMv;
    }

    public int getStartTimeZoneOffset() {
        return startTimeZoneOffset;
    }

    public void setStartTimeZoneOffset(int startTimeZoneOffset) {
        this.startTimeZoneOffset = startTimeZoneOffset;
    }

    public int getElectrodesPosition() {
        return electrodesPosition;
    }

    public void setElectrodesPosition(int electrodesPosition) {
        this.electrodesPosition = electrodesPosition;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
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

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getUpdateTimeGMT() {
        return updateTimeGMT;
    }

    public void setUpdateTimeGMT(Date updateTimeGMT) {
        this.updateTimeGMT = updateTimeGMT;
    }

    public int getStudyType() {
        return studyType;
    }

    public void setStudyType(int studyType) {
        this.studyType = studyType;
    }

    public String getReportRequest() {
        return reportRequest;
    }

    public void setReportRequest(String reportRequest) {
        this.reportRequest = reportRequest;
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
}
