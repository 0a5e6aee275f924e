/*
 * Bundles credentials with a StudyPojo, a RecordType and two strings for locale and software
 * version, and getMethod always returns STUDY_UPLOADED. Each field starts null and is stored as
 * set, with no checks.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;
import com.torvebex.ecgformats.RecordType;

/**
 * Records a study whose files are in S3, with the record type, locale and app version.
 */
public class StudyUploadedRequest implements BeeRequest {
    private BeeCredentials beeCredentials;
    /**
     * Keeps the caller's StudyPojo itself, so later edits to that study change what this request
     * holds.
     */
    private StudyPojo study;
    private RecordType recordType;
    /**
     * A plain String rather than java.util.Locale, so any text, malformed or empty, is kept
     * unchanged.
     */
    private String locale;
    private String swVersion;

    @Override
    public BeeCredentials getBeeCredentials() {
        return this.beeCredentials;
    }

    @Override
    public void setBeeCredentials(BeeCredentials beeCredentials) {
        this.beeCredentials = beeCredentials;
    }

    @Override
    public Method getMethod() {
        return Method.STUDY_UPLOADED;
    }

    public StudyPojo getStudy() {
        return study;
    }

    public void setStudy(StudyPojo study) {
        this.study = study;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public void setRecordType(RecordType recordType) {
        this.recordType = recordType;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }
}
