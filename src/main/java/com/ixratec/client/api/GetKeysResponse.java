/*
 * Holds the three keys and expiry date returned for a key request, filled through setters and read
 * through getters, with no checks on the values. All fields start null. expired is a mutable Date,
 * and the getter hands back the stored instance itself, so a caller that changes it changes this
 * response.
 */
package com.ixratec.client.api;

import java.util.Date;

/**
 * Access keys issued for a right e-mail and password, valid until the expiry date.
 */
public class GetKeysResponse implements BeeResponse {
    private String accessKey;
    private String secretKey;
    private String applicationKey;
    private Date expired;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public Date getExpired() {
        return expired;
    }

    public void setExpired(Date expired) {
        this.expired = expired;
    }
}
