package com.ixratec.client.api;

import java.util.Date;

/**
 * Keys the service issued to the signed-in user; every request carries them to authenticate
 * itself. They are valid until the expiry date.
 */
public class BeeCredentials {
    /**
     * The access key, secret key and expiry are fixed once the object is made. Only the
     * application key can change later.
     */
    private final String accessKey;
    private final String secretKey;
    private final Date expires;
    /**
     * Optional. While it is null, no application-key header is sent.
     */
    private String applicationKey;

    public BeeCredentials(String accessKey, String secretKey, Date expires) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.expires = expires;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Date getExpires() {
        return expires;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }
}
