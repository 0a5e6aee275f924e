/*
 * Pairs the caller's credentials with one local user id. The operation is fixed by getMethod,
 * which always returns GET_REMOTE_PATIENT, so no field can turn this into another call.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Asks for the stored patient with the given local user id.
 */
public class GetRemotePatientRequest implements BeeRequest {
    private BeeCredentials beeCredentials;
    /**
     * Starts null, and nothing here rejects a null or empty id.
     */
    private String localUserId;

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
        return Method.GET_REMOTE_PATIENT;
    }

    public String getLocalUserId() {
        return localUserId;
    }

    public void setLocalUserId(String localUserId) {
        this.localUserId = localUserId;
    }
}
