/*
 * Pairs the caller's credentials with one local record id. getMethod always returns
 * GET_REMOTE_STUDY, so the operation comes from the class and not from any field.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Asks for the stored study with the given local record id.
 */
public class GetRemoteStudyRequest implements BeeRequest {
    private BeeCredentials beeCredentials;
    /**
     * Starts null, and the setter stores null or an empty string unchanged.
     */
    private String localRecId;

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
        return Method.GET_REMOTE_STUDY;
    }

    public String getLocalRecId() {
        return localRecId;
    }

    public void setLocalRecId(String localRecId) {
        this.localRecId = localRecId;
    }
}
