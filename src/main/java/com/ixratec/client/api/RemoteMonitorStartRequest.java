/*
 * Pairs credentials with a single id string. getMethod always returns REMOTE_MONITOR_START, so the
 * operation is fixed by the class.
 */
package com.ixratec.client.api;

import com.ixratec.client.rest.Method;

/**
 * Tells the service that remote monitoring started under the given id.
 */
public class RemoteMonitorStartRequest implements BeeRequest {
    private BeeCredentials beeCredentials;
    /**
     * Null until setId is called. Any string, including an empty one, is kept as given.
     */
    private String id;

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
        return Method.REMOTE_MONITOR_START;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
