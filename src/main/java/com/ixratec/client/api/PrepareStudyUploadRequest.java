package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Asks for a study id, a bucket and temporary S3 keys; the type is "study" or "attachment".
 */
public class PrepareStudyUploadRequest implements BeeRequest {
    private BeeCredentials beeCredentials;
    /**
     * Any string, or null, is accepted here; only "study" and "attachment" are meant to be sent.
     */
    private String requestType;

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
        return Method.PREPARE_STUDY_UPLOAD;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
