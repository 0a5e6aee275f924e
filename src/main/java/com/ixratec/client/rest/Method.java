/*
 * Maps each remote service call to the fixed name string that getPath returns. A constant carries
 * nothing but that string, so supporting another call means adding a constant with its name.
 */
package com.ixratec.client.rest;

/**
 * One constant per service call; its path is the last segment of the call's URL.
 */
public enum Method {
    GET_KEYS("getKeys"),
    GET_USER("getUser"),
    GET_REPORT_REQUESTS("getReportRequests"),
    SIGNUP_USER("signupUser"),
    UPDATE_USER("updateUser"),
    LIST_CREATED_STUDIES("listCreatedStudies"),
    LIST_PATIENTS("listPatients"),
    PREPARE_STUDY_UPLOAD("prepareStudyUpload"),
    STUDY_UPLOADED("studyUploaded"),
    UPDATE_STUDY("updateStudy"),
    GET_DEVICE_INFO("getDeviceInfo"),
    NOTIFY_DEVICE_STATUS("notifyDeviceStatus"),
    REMOTE_ACCESS_PORT_CREATED("remoteAccessPortCreated"),
    REMOTE_MONITOR_START("remoteMonitorStart"),
    REMOTE_MONITOR_STOP("remoteMonitorStop"),
    GET_REMOTE_STUDY("getRemoteStudy"),
    GET_REMOTE_PATIENT("getRemotePatient"),
    CHECK_FOR_APP_UPDATES("checkForAppUpdates"),
    ADD_ATTACHMENT("addAttachment");

    /**
     * Set once per constant as the enum class loads, and never changed afterwards.
     */
    private final String path;

    private Method(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
