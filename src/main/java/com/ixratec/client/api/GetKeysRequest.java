package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Asks for access keys with the user's e-mail and password; it carries no credentials.
 */
public class GetKeysRequest implements BeeRequest {
    public static final String DEFAULT_APPLICATION_KEY = "torvebex-doctor";

    /**
     * This stays null unless it is set. BeeServiceAPI then sends no key headers and no signature.
     */
    private BeeCredentials beeCredentials;
    private String applicationKey;
    private String email;
    /**
     * The e-mail and password travel in the JSON body, because the request has no secret key yet
     * to sign with.
     */
    private String password;

    /**
     * A null application key stands for this app's own key.
     */
    public GetKeysRequest(String applicationKey, String email, String password) {
        this.applicationKey = applicationKey == null ? DEFAULT_APPLICATION_KEY : applicationKey;
        this.email = email;
        this.password = password;
    }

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
        return Method.GET_KEYS;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
