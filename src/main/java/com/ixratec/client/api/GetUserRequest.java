package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Asks for the signed-in user's own details; only the credentials travel.
 */
public class GetUserRequest implements BeeRequest {
    /**
     * Null until set; this class does not check it.
     */
    private BeeCredentials beeCredentials;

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
        // Fixed by the class; unlike GetRemotePatientRequest, no field here names a user.
        return Method.GET_USER;
    }
}
