package com.ixratec.client.api;

/**
 * Wraps the stored study found by its local record id.
 */
public class GetRemoteStudyResponse implements BeeResponse {
    /**
     * Null until set; the getter hands back this same instance, not a copy.
     */
    private StudyPojo study;

    public StudyPojo getStudy() {
        return study;
    }

    public void setStudy(StudyPojo study) {
        this.study = study;
    }
}
