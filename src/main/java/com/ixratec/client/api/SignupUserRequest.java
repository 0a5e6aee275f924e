/*
 * Pairs credentials with the UserPojo to register, and getMethod always returns SIGNUP_USER.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Registers a user (a patient) with the service.
 */
public class SignupUserRequest implements BeeRequest {
    private BeeCredentials beeCredentials;
    /**
     * Holds the caller's UserPojo reference, not a copy, so changes made to that object after
     * setUser still show in this request.
     */
    private UserPojo user;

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
        return Method.SIGNUP_USER;
    }

    public UserPojo getUser() {
        return user;
    }

    public void setUser(UserPojo user) {
        this.user = user;
    }
}
